/*
 * Maps a fixed set of German menu labels to string resources and translates a label by looking it
 * up. Labels without an entry come back unchanged.
 */
package de.mirorix.utils;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;

import java.util.Hashtable;
import java.util.Map;

public class LanguageUtils {
	private Hashtable<String, Integer> mStandardStrings;
	private Context mContext;
	
	public LanguageUtils(Context context) {
		mContext = context;
		mStandardStrings = new Hashtable<String, Integer>();
		
		mStandardStrings.put("Touren", R.string.Touren);
		mStandardStrings.put("Kategorien", R.string.Kategorien);
		mStandardStrings.put("Skigebiete", R.string.Skigebiete);
		mStandardStrings.put("Favoriten", R.string.Favoriten);
		mStandardStrings.put("Angebote", R.string.Angebote);
		// The key holds a u-umlaut written as a Unicode escape, so callers must pass that exact
		// character for a match.
		mStandardStrings.put("H\u00fctten", R.string.Huetten);
		mStandardStrings.put("Karte", R.string.Karte);
		mStandardStrings.put("Tourenplaner", R.string.Tourenplaner);
		mStandardStrings.put("Offline-Einstellungen", R.string.Offline_Einstellungen);
	}
	
	/**
	 * Standardmethode zum uebersetzen in eine Sprache.
	 * @param string
	 * @return translated String
	 */
	public String translate(String string) {
		// Each key is compared with equals; a null argument matches nothing and is returned as
		// null.
		for(Map.Entry<String, Integer> e : mStandardStrings.entrySet())
			if (e.getKey().equals(string))
				return mContext.getString(e.getValue());
		
		return string;
	}
}
