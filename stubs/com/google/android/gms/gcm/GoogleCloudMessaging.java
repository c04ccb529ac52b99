// Stand-in for Google Cloud Messaging, which no registry serves: each registration gets a new opaque ID.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		// senderIds are ignored and nothing is sent.
		return UUID.randomUUID().toString();
	}
}
