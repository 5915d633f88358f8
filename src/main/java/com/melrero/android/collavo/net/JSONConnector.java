/*
 * Holds one Volley queue, made on first use from the application context; each request is tagged
 * before it is queued, so cancelling by that tag drops the pending requests carrying it.
 */
package com.melrero.android.collavo.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the app's JSON requests; a tag groups requests for cancelling.
 */
public class JSONConnector {

    private static RequestQueue mQueue;

    /**
     * Synchronized so that two threads cannot each create a queue.
     */
    private static synchronized RequestQueue getQueue(Context ctx) {
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        return mQueue;
    }

    public static void addRequest(Context ctx, Request<?> request, String tag) {
        request.setTag(tag);
        getQueue(ctx).add(request);
    }

    public static void cancelAllRequests(Context ctx, String tag) {
        getQueue(ctx).cancelAll(tag);
    }
}
