/*
 * Robolectric tests that drive MainActivity through its controller: the tile grid in both
 * orientations, page loading with a spinner and a fragment back stack, load errors, back
 * navigation, the push notification, and the info dialog with its rules PDF. JUnit builds a new
 * instance for each test method, so each test starts from its own freshly set-up activity. Page
 * loads are played by calling the WebViewClient callbacks by hand. The test then idles the main
 * looper so that work the activity posted runs before the assertions.
 */
package com.valroren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The URL the top-left tile must load. Tests pass it back into the client callbacks as the
	 * page being loaded.
	 */
	private static final String ROOT = "http://www.shop.example/mobile/index.php?hack=1";

	/**
	 * setup() takes the activity through create, start and resume, so its views exist and are laid
	 * out before any test runs.
	 */
	private ActivityController<MainActivity> _controller = Robolectric.buildActivity(MainActivity.class).setup();
	private MainActivity _activity = _controller.get();
	/**
	 * Finds the WebView by position, as the first child of the container's first child. Changing
	 * that nesting breaks every test that uses _web.
	 */
	private WebView _web = (WebView)((ViewGroup)((ViewGroup)_activity.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);

	private TableLayout buttons()
	{
		return (TableLayout)_activity.findViewById(R.id.buttons);
	}

	private View tile(int row, int column)
	{
		return ((ViewGroup)buttons().getChildAt(row)).getChildAt(column);
	}

	/**
	 * Besides the grid shape, requires the bottom-right tile to carry the vente-privee URL. With 3
	 * rows of 2 that is tile(2, 1), and with 2 rows of 3 it is tile(1, 2).
	 */
	private void assertRows(int rows, int columns)
	{
		assertEquals(rows, buttons().getChildCount());
		for (int i = 0; i < rows; i++)
			assertEquals(columns, ((ViewGroup)buttons().getChildAt(i)).getChildCount());
		assertEquals("http://www.shop.example/mobile/vente-privee.php", tile(rows - 1, columns - 1).getTag());
	}

	private boolean homeShown()
	{
		return buttons().isShown();
	}

	/**
	 * The shadow WebView only records the requested URL, so the helper plays the page start itself
	 * and returns the client for the later callbacks.
	 */
	private WebViewClient openRootPage()
	{
		tile(0, 0).performClick();
		assertEquals(ROOT, shadowOf(_web).getLastLoadedUrl());
		WebViewClient client = shadowOf(_web).getWebViewClient();
		client.onPageStarted(_web, ROOT, null);
		return client;
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsSixTilesInRowsOfTwo()
	{
		assertRows(3, 2);
		View tile = tile(0, 1);
		assertEquals("http://www.shop.example/mobile/top-vente.php", tile.getTag());
		// A width above zero shows the tiles were measured and laid out, not just inflated.
		assertTrue(tile.getWidth() > 0);
		assertEquals(Color.rgb(137, 216, 225), ((ColorDrawable)tile.getBackground()).getColor());
		assertEquals("\u24D0", ((TextView)tile.findViewById(R.id.tile_icon)).getText().toString());
		CharSequence text = ((TextView)tile.findViewById(R.id.tile_text)).getText();
		assertEquals("Meilleures ventes", text.toString());
		// Exactly one StyleSpan must cover the label, so the label has to be a Spanned carrying
		// styling, not a plain string.
		assertEquals(1, ((Spanned)text).getSpans(0, text.length(), StyleSpan.class).length);
	}

	@Test
	public void rotationRelaysTilesWithoutRecreating()
	{
		// configurationChange only keeps the same activity instance, which the check at the end
		// asserts, if the activity handles orientation changes itself rather than being recreated.
		RuntimeEnvironment.setQualifiers("+land");
		_controller.configurationChange();
		assertRows(2, 3);
		RuntimeEnvironment.setQualifiers("+port");
		_controller.configurationChange();
		assertRows(3, 2);
		assertEquals(_activity, _controller.get());
	}

	@Test
	public void restoreAfterProcessDeathShowsTiles()
	{
		// recreate destroys the activity and builds a new one from its saved state, so _activity
		// must be refetched before views are looked up.
		_controller.recreate();
		_activity = _controller.get();
		assertRows(3, 2);
		assertTrue(homeShown());
	}

	@Test
	public void tileLoadsItsPageAndHidesHomeWhenLoaded()
	{
		WebViewClient client = openRootPage();
		ProgressDialog spinner = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals("Chargement\u2026", shadowOf(spinner).getMessage().toString());
		assertTrue(homeShown());
		client.onPageFinished(_web, ROOT);
		// Idling runs the dismissal and fragment work the activity posted. The single back-stack
		// entry is what a later back press pops to bring the tiles back.
		idle();
		assertFalse(spinner.isShowing());
		assertFalse(homeShown());
		assertEquals(1, _activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void loadErrorShowsDialogAndKeepsHome()
	{
		WebViewClient client = openRootPage();
		// The error arrives before onPageFinished. The dialog must appear only after the finish
		// callback, and the tiles stay visible.
		client.onReceivedError(_web, WebViewClient.ERROR_HOST_LOOKUP, "host", ROOT);
		client.onPageFinished(_web, ROOT);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(_activity.getString(R.string.network_error_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(homeShown());
	}

	@Test
	public void shopHomePageBringsHomeBack()
	{
		WebViewClient client = openRootPage();
		client.onPageFinished(_web, ROOT);
		idle();
		// A shop page other than the home page is left to the WebView, so the method returns
		// false.
		assertFalse(client.shouldOverrideUrlLoading(_web, "http://www.shop.example/mobile/nouveautes.html"));
		shadowOf(_web).pushEntryToHistory(ROOT);
		shadowOf(_web).pushEntryToHistory("http://www.shop.example/mobile/nouveautes.html");
		// index.php without the hack=1 query counts as the shop home: the client takes the load
		// itself (true) and shows the tiles again. A back press from there then finishes, despite
		// the WebView history.
		assertTrue(client.shouldOverrideUrlLoading(_web, "http://www.shop.example/mobile/index.php"));
		idle();
		assertTrue(homeShown());
		_activity.onBackPressed();
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void backGoesThroughHistoryThenHomeThenFinishes()
	{
		openRootPage().onPageFinished(_web, ROOT);
		idle();
		shadowOf(_web).pushEntryToHistory(ROOT);
		shadowOf(_web).pushEntryToHistory("http://www.shop.example/mobile/produit.php");
		// Trace: the history holds ROOT and produit.php, so the first back returns to ROOT, the
		// second shows the tiles, and the third finishes the activity.
		_activity.onBackPressed();
		assertEquals(ROOT, _web.getOriginalUrl());
		assertFalse(homeShown());
		_activity.onBackPressed();
		assertTrue(homeShown());
		assertFalse(_activity.isFinishing());
		_activity.onBackPressed();
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void pushShowsNotificationOpeningTheApp()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast must match the GCM receive action and the app's category. Robolectric only
		// records the started service, so the test runs its intent by hand.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valroren.app").putExtra("message", "Soldes d'hiver !"));
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
		Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Soldes d'hiver !", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private AlertDialog clickInfo()
	{
		((ViewGroup)buttons().getParent()).getChildAt(1).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void infoButtonShowsDialogThatOkCloses()
	{
		AlertDialog dialog = clickInfo();
		assertEquals(_activity.getString(R.string.info_message), ((TextView)shadowOf(dialog).getView()).getText().toString());
		assertEquals(_activity.getString(R.string.rules), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// OK only closes the dialog, so no activity may have been started.
		assertEquals(null, shadowOf(_activity).getNextStartedActivity());
	}

	@Test
	public void rulesOpensTheServedPdf() throws Exception
	{
		clickInfo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent view = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Reads the intent's URI back through the content resolver. The first four bytes must be
		// the PDF signature.
		InputStream pdf = _activity.getContentResolver().openInputStream(view.getData());
		byte[] start = new byte[4];
		assertEquals(4, pdf.read(start));
		assertEquals("%PDF", new String(start, "US-ASCII"));
		pdf.close();
	}

	@Test
	public void rulesWithoutViewerShowsToast()
	{
		// With activity checking on, startActivity throws when nothing resolves the intent. This
		// plays a device without a PDF viewer, which must produce the no_app_found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickInfo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(_activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
	}
}
