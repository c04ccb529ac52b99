/*
 * Hosts a single WebView that shows the page chosen from the home grid and reports two events to
 * its Listener. A link to the fixed index URL is intercepted as a request to return home, and a
 * successful load of the root URL signals that the home grid can be hidden. A progress dialog
 * covers each load, and network errors show an alert. Back presses step through the page history
 * before falling through to the host.
 */
package com.valroren.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebFragment extends Fragment implements BackButtonListener, DialogInterface.OnClickListener
{
	public interface Listener
	{
		void onHomeLoading(WebFragment web);

		void onRootPageFinished(WebFragment web);
	}
	
	private final Listener _listener;
	private String _urlRoot;
	private WebView _webView;

	public WebFragment()
	{
		this(null);
	}

	WebFragment(Listener listener)
	{
		_listener = listener;
	}
	
	public String getURLRoot()
	{
		return _urlRoot;
	}
	
	public void setURLRoot(String value)
	{
		_urlRoot = value;
		// _webView is created in onCreateView, so this must not be called before the view exists.
		_webView.loadUrl(_urlRoot);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The WebView is kept across view recreations, so its page and history survive; settings
		// and the client are applied again each time.
		if (_webView == null)
			_webView = new WebView(getActivity());
		
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		
		_webView.setWebViewClient(new WebViewClient()
		{
			private boolean _gotError;
			private int _loadCount;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean result = false;
				// Returning true cancels the WebView's own load; the listener is told instead, and
				// the host pops the back stack to reveal the home grid.
				if (url.equals("http://www.shop.example/mobile/index.php"))
				{
					_listener.onHomeLoading(WebFragment.this);
					result = true;
				}
				return result;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// _loadCount counts starts since the last finish, so a redirect shows only one
				// spinner: start A gives 1 and shows it, the redirect start gives 2 and is
				// skipped, and the finish resets it to 0.
				if (++_loadCount <= 1)
				{
					Log.d("pikatos", url + " " + _loadCount);
					_gotError = false;
					if (_spinner != null)
						_spinner.dismiss();
					_spinner = new ProgressDialog(getActivity());
			        _spinner.setMessage("Chargement\u2026");
			        _spinner.setCancelable(false);
					_spinner.setIndeterminate(true);
			        _spinner.show();
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				_loadCount = 0;
				Log.d("pikatos", url + " " + _loadCount);
				// Clearing history at the root makes canGoBack false there, so the next back press
				// falls through to the host; the listener fires only if no error was reported
				// during this load.
				if (url.equals(_urlRoot))
				{
					view.clearHistory();
					if (!_gotError)
						_listener.onRootPageFinished(WebFragment.this);
				}
				_spinner.dismiss();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.d("pikatos", description);
				// The flag stops the following root finish from hiding the home grid for a page
				// that failed.
				_gotError = true;
				_spinner.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.network_error_title);
				dialog.setMessage(R.string.network_error_message);
				dialog.setCancelable(true);
				dialog.setPositiveButton(R.string.ok, WebFragment.this);
				dialog.create().show();
			}
		});
		
		return _webView;
	}
	
	public boolean onBackPressed()
	{
		boolean result;
		// Returns false when the press was used to go back one page, and true when the host should
		// handle it.
		if (_webView.canGoBack())
		{
			_webView.goBack();
			result = false;
		}
		else
			result = true;
		
		return result;
	}
	
    ProgressDialog _spinner;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the error alert uses this listener, and its OK button just closes it.
		dialog.cancel();
	}
}
