/*
 * Checks the place-name lookup done through the platform Geocoder, with Places.PlacesGeocoder
 * installed as a shadow and told which locality to answer. A location yields that locality while a
 * network is active; a null location or no active network yields null, and the callback form then
 * reports null as well.
 */
package com.melrero.android.collavo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.melrero.android.collavo.Places;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The place name that clips and projects carry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.PlacesGeocoder.class)
public class MLocationManagerTest {

    /**
     * A Location carrying only latitude and longitude.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void geocoderFallbackGivesTheLocalityOnlyWhenOnline() {
        Application app = RuntimeEnvironment.getApplication();
        Places.geocoderKnows("Seoul");

        assertEquals("Seoul", MLocationManager.getGeocoderLocationName(app, at(37.5, 127.0)));
        assertNull(MLocationManager.getGeocoderLocationName(app, null));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device look offline to ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(MLocationManager.getGeocoderLocationName(app, at(37.5, 127.0)));
        // Starts as "unset" so the check can tell a null result from a callback that never ran;
        // the null seen right after the call shows the callback was invoked before getLocationName
        // returned.
        final String[] named = {"unset"};
        MLocationManager.getLocationName(app, at(37.5, 127.0), new MLocationManager.LocationNameListener() {
            @Override
            public void onResult(String locationName) {
                named[0] = locationName;
            }
        });
        assertNull("offline, no lookup is made", named[0]);
    }
}
