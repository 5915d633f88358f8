package com.melrero.android.collavo.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class PreferenceManager {

    /** The free pack; both the filter and the artwork pack lists start with it. */
    public static final String FREE_PACK = "Basic";

    private static final String PREFS_NAME = "collavo";
    private static final String KEY_NAME = "name";
    private static final String KEY_PURCHASED = "purchased_";
    private static final String KEY_RECORD_FIRST = "record_first";
    private static final String KEY_BGM_WARNING = "bgm_copyright_warning_shown";
    private static final String KEY_DATA_WARNING = "data_warning_shown";
    private static final String KEY_LOCATION_AGREED = "location_agreed";
    private static final String KEY_LOCATION_REJECTED = "location_rejected";

    private final SharedPreferences mPrefs;

    public PreferenceManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceManager getInstance(Context context) {
        return new PreferenceManager(context);
    }

    /** The user's name, or null when none was given. */
    public String getName() {
        return mPrefs.getString(KEY_NAME, null);
    }

    /**
     * The free pack is always open. Any other pack needs a stored purchase, which only a billing
     * flow would set, and this program holds none.
     */
    public boolean isPurchased(String category) {
        if (FREE_PACK.equals(category))
            return true;
        return mPrefs.getBoolean(KEY_PURCHASED + category, false);
    }

    /** True until the first take has been recorded. */
    public boolean isRecordFirst() {
        return mPrefs.getBoolean(KEY_RECORD_FIRST, true);
    }

    public void setRecordFirst() {
        mPrefs.edit().putBoolean(KEY_RECORD_FIRST, false).apply();
    }

    public boolean isBgmCopyrightWarningShown() {
        return mPrefs.getBoolean(KEY_BGM_WARNING, false);
    }

    public void setBgmCopyrightWarningShown() {
        mPrefs.edit().putBoolean(KEY_BGM_WARNING, true).apply();
    }

    public boolean isDataWarningShown() {
        return mPrefs.getBoolean(KEY_DATA_WARNING, false);
    }

    public void setDataWarningShown() {
        mPrefs.edit().putBoolean(KEY_DATA_WARNING, true).apply();
    }

    public boolean isLocationRejected() {
        return mPrefs.getBoolean(KEY_LOCATION_REJECTED, false);
    }

    public void setLocationAgreed() {
        mPrefs.edit().putBoolean(KEY_LOCATION_AGREED, true).putBoolean(KEY_LOCATION_REJECTED, false).apply();
    }
}
