/*
 * Runs the app once for inspection rather than for checks. It starts the push backend, installs
 * Play services, sets up MainActivity and waits for registration. It then draws the window into
 * target/screen.png and prints the tiles, the backend's IDs and the stored preferences. NATIVE
 * graphics mode makes the drawing produce real pixels. The finally block stops the backend even
 * when a step throws, which frees port 80.
 */
package com.valroren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import example.push.PushBackend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (mvn test -Dtest=StartApp): the push backend stand-in,
 * a device with Play services, MainActivity started, its window drawn into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		PushBackend backend = new PushBackend();
		backend.start(80);
		try
		{
			PushRegistrationTest.installPlayServices();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			SharedPreferences prefs = activity.getSharedPreferences("valroren", Context.MODE_PRIVATE);
			PushRegistrationTest.awaitRegistration(prefs);

			View window = activity.getWindow().getDecorView();
			// The size comes from the decor view that setup laid out. A zero width or height would
			// make createBitmap throw.
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(screen));
			// FileOutputStream throws if the target directory does not exist.
			FileOutputStream png = new FileOutputStream("target/screen.png");
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();

			TableLayout buttons = (TableLayout)activity.findViewById(R.id.buttons);
			for (int i = 0; i < buttons.getChildCount(); i++)
			{
				TableRow row = (TableRow)buttons.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++)
				{
					View tile = row.getChildAt(j);
					// Prints one line per tile, row by row, as icon, label, then the URL held in
					// its tag.
					System.out.println(((TextView)tile.findViewById(R.id.tile_icon)).getText() + " " + ((TextView)tile.findViewById(R.id.tile_text)).getText() + " -> " + tile.getTag());
				}
			}
			System.out.println("Backend holds: " + backend.getRegistered("YOUR_PUSH_APP_ID"));
			System.out.println("App stored: " + prefs.getAll());
			System.out.println("Screen: target/screen.png");
		}
		finally
		{
			backend.stop();
		}
	}
}
