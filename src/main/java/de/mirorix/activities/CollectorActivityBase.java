package de.mirorix.activities;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.tools.CollectorEmailCreator;

/**
 * Base of the collector screens (ContentCollectorActivity, AltitudeCollectorActivity): once the
 * goal of the collector is reached, the send item of the action bar opens the participation form
 * (a web page), which returns the user's data when it is sent; the mail built from them is then
 * offered to the mail apps.
 */
public abstract class CollectorActivityBase extends ActionBarActivity {

	/** The participation form; it sends its data with a link to continue://form. */
	static final String FORM_URL = "file://collector_form.html";

	private static final int REQUEST_FORM = 1;

	/** The title shown above the participation form. */
	protected abstract String getCollectorTitle();

	/** Whether enough has been collected to take part. */
	protected abstract boolean isGoalReached();

	/** The participation mail, built from the user's data that the form returned. */
	protected abstract Intent createMailIntent(Intent userData);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.send_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// taking part is possible once the goal is reached
		menu.findItem(R.id.send_menu_item).setVisible(isGoalReached());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.send_menu_item) {
			Intent formIntent = new Intent(this, WebViewActivity.class);
			formIntent.putExtra("headerText", getCollectorTitle());
			formIntent.putExtra("url", FORM_URL);
			formIntent.putExtra(WebViewActivity.KEY_EXTRACTOR_KEYS, CollectorEmailCreator.createWebExctractionBundle());
			startActivityForResult(formIntent, REQUEST_FORM);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the form returns the user's data when it is sent
		if (requestCode == REQUEST_FORM && resultCode == RESULT_OK && data != null) {
			startActivity(Intent.createChooser(createMailIntent(data), getString(R.string.E_mail_schreiben_mit___)));
		}
	}
}
