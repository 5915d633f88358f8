/*
 * Holds integer request codes: activity requests from 10 to 22, intent requests from 31 to 71, and
 * runtime permission requests from 101 upward. No two constants share a value, so a result or
 * permission handler can tell which request returned. MLocationManager passes
 * PERMISSION_LOCATION_REQUEST when it asks for fine location.
 */
package com.melrero.android.collavo.data;

public class ActivityCode {
    public static final int CLIPS_REQ = 11;
    public static final int FRIEND_REQ = 10;
    public static final int DOWNLOAD_REQUEST_COPY = 20;
    public static final int DOWNLOAD_REQUEST_SHARE = 21;
    public static final int DOWNLOAD_REQUEST_SHARE_FACEBOOK = 22;

    public static final int INTENT_BGM = 31;
    public static final int INTENT_CLIPS = 32;
    public static final int INTENT_VOICE = 33;
    public static final int INTENT_FILTER = 34;
    public static final int INTENT_PURCHASE = 35;
    public static final int INTENT_ARTWORK = 40;
    public static final int INTENT_PREVIEW = 50;
    public static final int INTENT_EXPORT_INSTA = 60;
    public static final int INTENT_CAMPAIGN_DETAIL = 70;
    public static final int INTENT_CAMPAIGN_CONTACT = 71;

    // 100 ~
    public static final int PERMISSION_LOCATION_REQUEST = 101;
    public static final int PERMISSION_CAMERA_REQUEST = 102;
    public static final int PERMISSION_STORAGE_REQUEST = 103;
    public static final int PERMISSION_VOICE_REQUEST = 104;
}
