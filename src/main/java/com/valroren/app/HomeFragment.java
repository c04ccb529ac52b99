/*
 * Builds the home screen as a grid of colored tiles, each with an icon glyph, an HTML-formatted
 * label and a target URL. onCreateView inflates the layout and fills its table with two columns in
 * portrait or three in landscape. onConfigurationChanged clears the same table and refills it for
 * the new orientation. Each tile keeps its URL as the view tag, which the activity's tile click
 * handler reads to load that page in the web fragment.
 */
package com.valroren.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class HomeFragment extends Fragment
{
	/**
	 * Data for one tile: background color, a single glyph drawn in the asset font, label markup
	 * passed through Html.fromHtml, and the page URL.
	 */
	private class TileSettings
	{
		int color;
		String icon;
		String text;
		String url;
		
		public TileSettings(int color, String icon, String text, String url)
		{
			this.color = color;
			this.icon = icon;
			this.text = text;
			this.url = url;
		}
	}
	
	/**
	 * Tiles are laid out row by row in this order; six entries fill exactly three rows of two or
	 * two rows of three.
	 */
	private final TileSettings[] TILE_SETTINGS =
    {
		new TileSettings(Color.rgb(229, 162, 162), "\u24D1", "<b>Boutique</b>", "http://www.shop.example/mobile/index.php?hack=1"),
		new TileSettings(Color.rgb(137, 216, 225), "\u24D0", "<b>Meilleures</b> ventes", "http://www.shop.example/mobile/top-vente.php"),
		new TileSettings(Color.rgb(205, 153, 215), "\u24E5", "<b>Nouveautés</b>", "http://www.shop.example/mobile/nouveautes.html"),
		new TileSettings(Color.rgb(220, 225, 137), "\u24D3", "<b>Bonnes</b> affaires", "http://www.shop.example/mobile/bonnes-affaires.html"),
		new TileSettings(Color.rgb(144, 156, 165), "\u24D6", "<b>Concours</b>", "http://www.shop.example/mobile/concours.php"),
		new TileSettings(Color.rgb(182, 204, 123), "\u24D4", "Ventes <b>privées</b>", "http://www.shop.example/mobile/vente-privee.php"),
    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.home, container, false);
		populateTableLayout(inflater, (TableLayout)result.findViewById(R.id.buttons), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
		return result;
	}

	private void populateTableLayout(LayoutInflater inflater, TableLayout buttons, int columnCount)
	{
		int offset = 0;
		// Integer division: with 6 tiles, 2 columns gives 3 rows and 3 columns gives 2 rows, and
		// any remainder tiles would not be shown.
		int rowCount =  TILE_SETTINGS.length / columnCount;
		for (int i = 0; i < rowCount; i++)
		{
			TableRow row = new TableRow(getActivity());
			row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1));
			for (int j = 0; j < columnCount; j++)
			{
			    View tile = inflater.inflate(R.layout.tile, null);
				tile.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT));
				// offset is the index of the row's first tile, so the second row with 3 columns
				// uses entries 3, 4 and 5.
				applySettingsToTile(TILE_SETTINGS[j + offset], tile);
			    row.addView(tile);
			}
			offset += columnCount;
			buttons.addView(row);
		}
	}

	private void applySettingsToTile(TileSettings settings, View tile)
	{
	    tile.setBackgroundColor(settings.color);
	    TextView icon = ((TextView)tile.findViewById(R.id.tile_icon));
	    // The icon strings are single characters meant to be drawn in this asset font, and the
	    // typeface is loaded from assets again for every tile.
	    icon.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kadoglyphs-Regular.otf"));
	    icon.setText(settings.icon);
		((TextView)tile.findViewById(R.id.tile_text)).setText(Html.fromHtml(settings.text));
		// The tag carries the URL to the click handler, which casts it back to String.
		tile.setTag(settings.url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The old rows are removed first, or the new grid would be appended below the old one;
		// getView() must already return the created view for this to work.
		TableLayout buttons = (TableLayout)getView().findViewById(R.id.buttons);
		buttons.removeAllViews();
		populateTableLayout((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), buttons, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
	}
}
