/*
 * Test helpers that read what the current screen of an AppDriver shows. mapColour draws the whole
 * view tree into a bitmap and returns the colour found most often in a grid of sample points.
 * marker walks the view tree depth-first and returns the first visible image view whose content
 * description equals the given title.
 */
package de.mirorix.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.mirorix.start.AppDriver;

import java.util.HashMap;
import java.util.Map;

/**
 * What a user sees of a map screen: the colour that fills the map (its tiles), and the markers,
 * which the map describes by their titles.
 */
public final class MapScreen {

	/** The map's own colour where it has no tiles. */
	public static final int BLANK = 0xffeeebe4;

	private MapScreen() {
	}

	/**
	 * The colour seen most often in the middle of the map (left of its buttons, above its bottom
	 * bar); needs Robolectric's native graphics.
	 */
	public static int mapColour(AppDriver app) {
		View screen = app.screen();
		// ARGB_8888 gives getPixel the full 32-bit colour, so results compare directly with BLANK.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		Map<Integer, Integer> counts = new HashMap<>();
		// Every fifth pixel is sampled, in the middle half of the height and from x = 10 to three
		// quarters of the width. On an 800 by 400 screen that is rows 200 to 795 and columns 10 to
		// 295: 120 by 58 samples.
		for (int y = screen.getHeight() / 4; y < screen.getHeight() * 3 / 4; y += 5) {
			for (int x = 10; x < screen.getWidth() * 3 / 4; x += 5) {
				counts.merge(bitmap.getPixel(x, y), 1, Integer::sum);
			}
		}
		// Starting from BLANK makes a zero-sized screen, which yields no samples, report BLANK.
		int colour = BLANK;
		int most = 0;
		for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
			// The comparison is strict, so among equal counts the entry met first in HashMap
			// iteration order wins.
			if (count.getValue() > most) {
				most = count.getValue();
				colour = count.getKey();
			}
		}
		return colour;
	}

	/** The marker on the screen with this title, or null. */
	public static ImageView marker(AppDriver app, String title) {
		return marker(app.screen(), title);
	}

	private static ImageView marker(View view, String title) {
		// isShown requires the view and all its ancestors to be visible, so hidden markers never
		// match.
		if (view instanceof ImageView && view.isShown() && title.equals(String.valueOf(view.getContentDescription()))) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			// Children are searched in index order, and the first match anywhere in a subtree ends
			// the search.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView marker = marker(((ViewGroup) view).getChildAt(i), title);
				if (marker != null) {
					return marker;
				}
			}
		}
		return null;
	}
}
