/*
 * Listens on the watch for messages from connected nodes and answers every message, whatever its
 * path, by posting a notification. The notification's Remote action opens MainActivity with the
 * record extra set, which is the only launch route that keeps that activity open. The notification
 * is always posted under the same id, so a new message replaces the earlier one instead of
 * stacking.
 */
package com.melrero.android.collavo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Notification service for collavo wear
 */
public class NotificationService extends WearableListenerService {

	/**
	 * Api google client connector
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Tag logcat
	 */
	private static final String TAG = "Service wear";

	/**
	 * onCreate, only build the api client
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).build();
	}

	/**
	 * onMessageReceived, send notification
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		super.onMessageReceived(messageEvent);
		// The message's path and data are not read; any message triggers the same notification.
		sendNotification();
	}

	/**
	 * Show the remote control notification
	 */
	private void sendNotification() {
		Bitmap picture = BitmapFactory.decodeResource(getResources(),
				R.drawable.blur_bg_320p);

		Intent viewIntent = new Intent(this, MainActivity.class);
		// MainActivity only checks that this key is present, so the value does not matter.
		viewIntent.putExtra(MainActivity.EXTRA_RECORD_TITLE, "title");
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this request and makes a new
		// one each time a message arrives.
		PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0,
				viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(picture)
				.setContentTitle("Collavo - Remote")
				.addAction(
						new Notification.Action(R.drawable.a_remote, "Remote",
								viewPendingIntent)).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 replaces any notification this service has already posted.
		notificationManager.notify(1, notification);

	}

}
