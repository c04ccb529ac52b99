package com.valroren.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the text of the GCM message that {@code GcmBroadcastReceiver} hands on in a
 * notification that opens the app, then releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService
{
	/**
	 * A fixed id makes each new message replace the previous notification instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 1;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Null when the message carries no "message" extra; the notification then shows no text.
		String message = intent.getStringExtra("message");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle("Valroren")
			.setContentText(message)
			.setContentIntent(contentIntent);
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
		// Releases the wake lock the receiver took when starting this service. Keep it as the last
		// step so the device stays awake until the notification is posted.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
