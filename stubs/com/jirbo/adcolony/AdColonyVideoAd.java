/*
 * Stand-in for the AdColony ad SDK (ads are not rebuilt here): the ad shows nothing.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    public AdColonyVideoAd(String zoneId) {
    }

    public void show() {
    }
}
