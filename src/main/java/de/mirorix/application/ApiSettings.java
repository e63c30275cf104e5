/*
 * Supplies API request settings read from app resources through the inherited PropertyLoader
 * accessors, caching project id, key, allowed languages and the fallback flag after the first
 * read. Only the request language is recomputed on every call, because it follows the current
 * default locale.
 */
package de.mirorix.application;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiSettings extends PropertyLoader {

	private String mApiKey;
	private String mProjectId;
	private List<String> mLanguages;
	private Boolean mLanguageFallback = null;
	
	public String getProjectId() {
		if (mProjectId == null) {
			mProjectId = getString(R.string.project_id);
		}
		return mProjectId;
	}

	public String getApiKey() {
		if (mApiKey == null) {
			mApiKey = getString(R.string.api_key);
		}
		return mApiKey;
	}
	
	public String getLanguage() {
		// Only the bare language code is compared, e.g. 'en' from en_US; it must appear verbatim
		// in the allowed list or 'de' is returned.
		String systemDefaultLanguage = Locale.getDefault().getLanguage();
		Log.d(this.getClass(), "current language " + systemDefaultLanguage);

		// garantiere, dass nur eine erlaubte Sprache verwendet wird, sonst "de"
		if (getAllowedLanguages().contains(systemDefaultLanguage)) {
			Log.d(this.getClass(), "getLanguage: takes allowed content language");
		} else {
			Log.d(this.getClass(), "getLanguage: takes de");
			systemDefaultLanguage = "de";
		}
		return systemDefaultLanguage;
	}
	
	public List<String> getAllowedLanguages() {
		if (mLanguages == null) {
			String languagesString = getString(R.string.allowed_content_language_codes);
			// Entries are split on commas without trimming, so 'de,en' yields de and en; a null
			// resource yields an empty list, making getLanguage always return 'de'.
			String[] languagesArray = (languagesString != null ? languagesString.split(",") : new String[0]);
			mLanguages = Arrays.asList(languagesArray);
		}
		return mLanguages;
	}
	
	public boolean getLanguageFallback() {
		if (mLanguageFallback == null) {
			mLanguageFallback = getBoolean(R.bool.use_language_fallback);
		}
		return mLanguageFallback;
	}
}
