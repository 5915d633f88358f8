/*
 * Hands out one shared instance through getInstance and exposes upload calls whose outcome is
 * reported through AmazonEventListener.onDone as either a full path or an error message. Both
 * upload methods call the listener synchronously, before returning, with a null path.
 */
package com.melrero.android.collavo.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melrero.android.collavo.data.Project;

/**
 * Upload controller. Every upload currently reports a server error.
 */

public class AmazonController {
    static AmazonController _amazonController = null;

    public interface AmazonEventListener {
        public void onDone(@Nullable String fullPath, @Nullable String errorMessage);
    }

    public AmazonController(@NonNull Context context) {
    }

    /**
     * Creates the instance from the application context on the first call and returns the same
     * object on every later call.
     */
    public static AmazonController getInstance(Context context) {
        if (_amazonController == null) {
            _amazonController = new AmazonController(context.getApplicationContext());
        }
        return _amazonController;
    }

    public void uploadProject(@NonNull Context context, @NonNull Project project, @NonNull AmazonEventListener resultListener) {
        resultListener.onDone(null, "Server error");
    }

    public void uploadCampaignProject(@NonNull Context context, @NonNull Project project, String email, String phone, @NonNull AmazonEventListener resultListener) {
        resultListener.onDone(null, "Server error");
    }

    public void cancel() {
    }

}
