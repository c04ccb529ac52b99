package com.valroren.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MainActivity extends FragmentActivity implements WebFragment.Listener, DialogInterface.OnClickListener
{
    /**
     * Both fragments live as long as the activity, and the web fragment reports back to it.
     */
    private final HomeFragment _homeFragment = new HomeFragment();
    private final WebFragment _webFragment = new WebFragment(this);

	private GoogleCloudMessaging _gcm;
    private String _registrationId;

    private Context _context;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String PROPERTY_REGISTRATION_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.container, _webFragment, null);
		// Home is added after the web fragment and shares its container; onRootPageFinished hides
		// it to show the page.
		transaction.add(R.id.container, _homeFragment, null);
		transaction.commit();

		_context = getApplicationContext();

		// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices())
        {
            _gcm = GoogleCloudMessaging.getInstance(this);
            _registrationId = getRegistrationId(_context);

            // An empty ID means none is stored or the app version changed, so a fresh registration
            // is needed.
            if (_registrationId.isEmpty())
            {
                registerInBackground();
            }
            else
                sendRegistrationIdToBackend();
        }
	}

	// You need to do the Play Services APK check here too.
    @Override
    protected void onResume()
    {
        super.onResume();
        // Checking again on resume shows the dialog again if the user came back without fixing
        // Play Services. The result is not used here.
        checkPlayServices();
    }
    
    @Override
    public void onBackPressed()
    {
    	// While home is visible the default runs. Otherwise the web view steps back first, and
    	// only with no history left does super pop the stack and show home again.
    	if (_homeFragment.isVisible() || _webFragment.onBackPressed())
    		super.onBackPressed();
    }

	public void onTileClick(View clicked)
	{
		// Loading starts here; home stays on screen until the root page finishes without error.
		_webFragment.setURLRoot((String)clicked.getTag());
	}
    
    public void onInfoClick(View clicked)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	TextView message = new TextView(this);
    	message.setText(getString(R.string.info_message));
    	message.setTextSize(18);
    	message.setGravity(Gravity.CENTER);
    	builder.setView(message);
    	builder.setPositiveButton(R.string.ok, this);
    	builder.setNegativeButton(R.string.rules, this);
    	builder.create().show();
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the rules button does anything; OK just lets the dialog close.
		if (which == Dialog.BUTTON_NEGATIVE)
		{
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				// A content URI needs an outside PDF viewer, and a toast covers the case of none
				// being installed.
				i.setDataAndType(Uri.parse("content://com.valroren.app/reglement.pdf"), "application/pdf");
			    startActivity(i);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onHomeLoading(WebFragment web)
	{
		// Undoes the hide from onRootPageFinished, bringing the tiles back.
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onRootPageFinished(WebFragment web)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The last two animations play when this entry is popped.
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.hide(_homeFragment);
		// The back-stack entry is what lets back and popBackStack show home again.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean result = true;
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			// False for every failure, even when a recovery dialog was shown.
			result = false;
		}
		return result;
	}

	/**
	 * Gets the stored GCM registration ID.
	 * @return registration ID, or an empty string if none is stored or the app version changed
	 */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REGISTRATION_ID, "");
        if (registrationId.isEmpty())
        {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            return "";
        }
        return registrationId;
    }
    
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String msg = "";
				try
				{
					if (_gcm == null)
					{
						_gcm = GoogleCloudMessaging.getInstance(_context);
					}
					// A network call, so it must run off the main thread.
					_registrationId = _gcm.register(SENDER_ID);
					msg = "Device registered, registration ID = " + _registrationId;

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(_context, _registrationId);
				}
				catch (IOException ex)
				{
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg)
			{
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the app's shared preferences.
	 */
	private void storeRegistrationId(Context context, String regId)
	{
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REGISTRATION_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is fine on this background thread.
		editor.commit();
	}
	
	/**
	 * Sends the registration ID to the push backend.
	 */
	private void sendRegistrationIdToBackend()
	{
    	new PushEogileTask(this, _registrationId).execute();
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * PushEogileTask stores PUSH_ID in this same "valroren" file, so keys must stay distinct.
	 */
	private SharedPreferences getGcmPreferences(Context context)
	{
	    // The registration ID is persisted in shared preferences.
	    return getSharedPreferences("valroren", MODE_PRIVATE);
	}
}
