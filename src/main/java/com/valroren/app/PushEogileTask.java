/*
 * Reports the device's push registration ID to a web service on a background thread and remembers
 * which ID was last reported. The given ID is compared with the one saved under PUSH_ID in the
 * same shared preferences file the activity uses. A first ID is sent as a register call, a
 * different one as a change call, and an identical one sends nothing. onPostExecute saves the ID
 * only when doInBackground returned non-null, so a report that failed is attempted again on the
 * next run.
 */
package com.valroren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class PushEogileTask extends AsyncTask<String, String, String> {
	private static final String APP_ID = "YOUR_PUSH_APP_ID";
	String registrationId = null;
	boolean newRegistration = false;
	Context context;
	static final String PUSH_ID = "PUSH_ID";

	public PushEogileTask(Context context, String registrationId) {
		this.context = context;
		this.registrationId = registrationId;

	}

	/******* Envoi du notification registrationid *******/
	protected String doInBackground(String... info) {
		ByteArrayOutputStream outstream = null;
		String ret = null;
		try {
			SharedPreferences prefpush = context.getSharedPreferences("valroren", Context.MODE_PRIVATE);
			String previousRegId = prefpush.getString(PUSH_ID,null);
			// The comparison ignores case; when the saved ID matches, no request is made and ret
			// stays null, so nothing is stored again.
			if( previousRegId==null || !previousRegId.equalsIgnoreCase(registrationId)){
				String strChange, strTokenPrevious, strTokenNew;
				// On first registration the path carries the new ID in the previous-token slot and
				// the literal "true" in the new-token slot; on a change it carries the old ID,
				// then the new one.
				if(previousRegId==null){
					strChange = "register";
					strTokenPrevious = registrationId;
					strTokenNew = "true";
				}else{
					strChange = "change";
					strTokenPrevious = previousRegId;
					strTokenNew = registrationId;
				}
				 
				// All parameters travel in the URL path, and the POST sends no body.
				String theurl = "http://m.push.example/webservices/alert/"+strChange+"/"+APP_ID+"/Android/"+strTokenPrevious+"/"+strTokenNew ;

                Log.i("theurl","theurl : "+ theurl);

				final HttpPost httpPost = new HttpPost(theurl);
				
				httpPost.setHeader("Content-Type", "application/json");

				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 15000;
				// Connection and read timeouts are both 15 seconds; exceeding either throws, and
				// the catch turns that into a null result.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				final HttpClient client = new DefaultHttpClient(httpParameters);
	
				final HttpResponse resp = client.execute(httpPost);
				outstream = new ByteArrayOutputStream();
				resp.getEntity().writeTo(outstream);
				String responseSTR = new String(outstream.toByteArray(), "UTF-8");
				// A response containing a brace is parsed as JSON; a non-numeric status makes
				// parseInt throw, which also ends in null.
				if (responseSTR != null && responseSTR.contains("{")) {
					JSONObject resultJson = new JSONObject(responseSTR);
					if (resultJson.has("status")) {
						final int status = Integer.parseInt(resultJson.getString("status"));
						if (status == 200) {
							// Success
							ret = resultJson.getString("message");
						} else {
							// A non-200 status in the body returns null before the HTTP status is
							// checked, and the finally block still closes the stream.
							return null;
						}
					}
				}
				final StatusLine statusLine = resp.getStatusLine();

	
				final int statusCode = statusLine.getStatusCode();
				
				// An HTTP 200 replaces any message with "200": body status 200 with HTTP 200
				// yields "200", while a body without JSON and HTTP 500 yields null.
				if (statusCode == HttpStatus.SC_OK) {
					ret = statusCode + "";
				}
			}
		} catch (Exception e) {
			ret = null;
		}finally {
			if (null != outstream) {
				try {
					outstream.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}


	/**
	 * Runs on the main thread after doInBackground; any non-null result marks this ID as reported.
	 */
	protected void onPostExecute(String result) {
		if(result!=null){
			SharedPreferences prefpush = context.getSharedPreferences("valroren", Context.MODE_PRIVATE);
			prefpush.edit().putString(PUSH_ID, registrationId).commit();
			
		}
	}

}
