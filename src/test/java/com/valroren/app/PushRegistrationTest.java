/*
 * Robolectric tests of the push registration MainActivity starts. A PushBackend on loopback port
 * 80 records the IDs each app id registers, and each test compares them with the stored
 * registration_id, app_version and PushEogileTask.PUSH_ID. A start installs Play services, sets up
 * the activity, then waits with awaitRegistration. StartApp reuses both helpers.
 */
package com.valroren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import example.push.PushBackend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest
{
	/**
	 * Registered IDs are looked up under this app id, so it has to match the one in the app's
	 * backend URLs.
	 */
	private static final String APP_ID = "YOUR_PUSH_APP_ID";

	private final PushBackend _backend = new PushBackend();
	/**
	 * The same preferences file the app writes. Robolectric resets it between tests.
	 */
	private final SharedPreferences _prefs = RuntimeEnvironment.getApplication().getSharedPreferences("valroren", Context.MODE_PRIVATE);

	/** Puts the Play services package on the simulated device, as a device with Google's apps has it. */
	static void installPlayServices()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/** Waits until the registration started by MainActivity and the push task it queued have both run. */
	static void awaitRegistration(SharedPreferences prefs) throws InterruptedException
	{
		// Polls for at most 300 × 50 ms = 15 s and does not fail if no ID appears; the latch below
		// still runs.
		for (int i = 0; i < 300 && !prefs.contains("registration_id"); i++)
			Thread.sleep(50);
		final CountDownLatch queued = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this runnable runs only after the
		// push task queued before it. Idling the main looper then delivers that task's result
		// callback.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
		{
			public void run()
			{
				queued.countDown();
			}
		});
		assertTrue(queued.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void startBackend() throws Exception
	{
		// Each test gets a new backend that is stopped afterwards, so no registrations carry over
		// between tests.
		_backend.start(80);
	}

	@After
	public void stopBackend()
	{
		_backend.stop();
	}

	private void start() throws InterruptedException
	{
		installPlayServices();
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitRegistration(_prefs);
	}

	@Test
	public void firstStartRegistersWithBackend() throws Exception
	{
		start();
		String id = _prefs.getString("registration_id", null);
		assertEquals(Collections.singleton(id), _backend.getRegistered(APP_ID));
		assertEquals(id, _prefs.getString(PushEogileTask.PUSH_ID, null));
		assertEquals(1, _prefs.getInt("app_version", 0));
	}

	@Test
	public void appUpdateChangesTheId() throws Exception
	{
		// The ID "old" is registered first because the backend accepts a change only from an ID it
		// already holds.
		HttpURLConnection register = (HttpURLConnection)new URL("http://m.push.example/webservices/alert/register/" + APP_ID + "/Android/old/true").openConnection();
		register.setRequestMethod("POST");
		assertEquals(200, register.getResponseCode());
		// A stored app_version of 0 differs from the version 1 that a fresh start stores, which
		// forces a new GCM registration.
		_prefs.edit().putString("registration_id", "old").putInt("app_version", 0).putString(PushEogileTask.PUSH_ID, "old").commit();
		start();
		String id = _prefs.getString("registration_id", null);
		assertNotEquals("old", id);
		assertEquals(Collections.singleton(id), _backend.getRegistered(APP_ID));
		assertEquals(id, _prefs.getString(PushEogileTask.PUSH_ID, null));
	}

	@Test
	public void backendRefusalKeepsPushId() throws Exception
	{
		// The backend has never seen "unknown", so the change request is refused and the stored
		// push ID must stay as it was.
		_prefs.edit().putString(PushEogileTask.PUSH_ID, "unknown").commit();
		start();
		assertTrue(_backend.getRegistered(APP_ID).isEmpty());
		assertEquals("unknown", _prefs.getString(PushEogileTask.PUSH_ID, null));
	}

	@Test
	public void failedSendIsRetriedAtNextStart() throws Exception
	{
		// With the backend down the send fails and PUSH_ID stays unset. The second start, with the
		// backend back up, must send it again.
		_backend.stop();
		start();
		assertFalse(_prefs.contains(PushEogileTask.PUSH_ID));
		_backend.start(80);
		start();
		String id = _prefs.getString("registration_id", null);
		assertEquals(Collections.singleton(id), _backend.getRegistered(APP_ID));
		assertEquals(id, _prefs.getString(PushEogileTask.PUSH_ID, null));
	}

	@Test
	public void missingPlayServicesShowsErrorAndSendsNothing()
	{
		// Play services are not installed here, so the error dialog shows and nothing is
		// registered or sent.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(_prefs.contains("registration_id"));
		assertTrue(_backend.getRegistered(APP_ID).isEmpty());
	}
}
