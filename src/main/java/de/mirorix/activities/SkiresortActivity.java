/*
 * Shows a ski-resort picker with a search field and one button per country, and opens
 * DetailListTabActivity with either the chosen region or the search hits. On create, UpdateTask
 * resolves the ski-resort category id from the category tree in the background. It refreshes that
 * category's object ids at most once per calendar day. The id is kept in mCategoryId and shared by
 * the buttons and SearchTask, so until it is set, country taps are ignored and searches end in the
 * no-result dialog. In snow report mode the field hint changes and this screen finishes after
 * launching the list.
 */
package de.mirorix.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.RegionType;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

public class SkiresortActivity extends ActionBarActivity implements
		View.OnClickListener {

	private EditText searchbar;
	private ImageButton btnDeutschland, btnItalien, btnFrankreich,
			btnLiechtenstein, btnOesterreich, btnSchweiz;
	/**
	 * Read from the intent and passed on to every list launch; when true, this screen finishes
	 * after the launch so that back skips it.
	 */
	private boolean snowreport;
	private OAApiV1 api;
	private OAApiV2 mApiV2;
	/**
	 * mCategoryId is written by UpdateTask on a worker thread and stays null if the tree lookup
	 * fails; headerText comes from the intent and becomes both this title and the list's title.
	 */
	private String mCategoryId, headerText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skiresort);
		
		api = OAApiV1.instance(this);
		mApiV2 = OAApiV2.instance(this);
		searchbar = (EditText) findViewById(R.id.skiresortSearchbar);
		searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == 6) { // IME "done" action
					try {
						// The trimmed text is URL-encoded before SearchTask gets it, so "St.
						// Anton" arrives as "St.+Anton"; the category id goes along as the second
						// parameter and may still be null.
						String query = URLEncoder.encode(v.getText().toString().trim(),"UTF-8");
						new SearchTask().executeWrapped(query, mCategoryId);
					} catch (UnsupportedEncodingException e) {
						Log.e(getClass(), "Encode error"); 
						e.printStackTrace();
					}
				}
				// Returning false leaves the action unconsumed, so the framework's default
				// handling of the done key still runs.
				return false;
			}
		});
		btnDeutschland = (ImageButton) findViewById(R.id.skiresortBtnDeutschland);
		btnDeutschland.setOnClickListener(this);
		btnItalien = (ImageButton) findViewById(R.id.skiresortBtnItalien);
		btnItalien.setOnClickListener(this);
		btnFrankreich = (ImageButton) findViewById(R.id.skiresortBtnFrankreich);
		btnFrankreich.setOnClickListener(this);
		btnLiechtenstein = (ImageButton) findViewById(R.id.skiresortBtnLiechtenstein);
		btnLiechtenstein.setOnClickListener(this);
		btnOesterreich = (ImageButton) findViewById(R.id.skiresortBtnOesterreich);
		btnOesterreich.setOnClickListener(this);
		btnSchweiz = (ImageButton) findViewById(R.id.skiresortBtnSchweiz);
		btnSchweiz.setOnClickListener(this);

		headerText = getIntent().getStringExtra("headerText");
		snowreport = getIntent().getBooleanExtra("snowreport", false);
		if (snowreport) {
			searchbar.setHint("Schneebericht suchen");
		}
		setActionBarTitle(headerText);
		
		// Started once per creation; the buttons stay inert until it has set mCategoryId.
		new UpdateTask().executeWrapped();
	}

	@Override
	public void onClick(View view) {
		// Taps made before UpdateTask has found the category id do nothing.
		if (mCategoryId != null) {
			Intent intent = new Intent(this, DetailListTabActivity.class);
			// Exactly one region id is sent; if the view matches no button, the single entry stays
			// null.
			String[] regions = new String[1];
			intent.putExtra("headerText", headerText);
			
			if (view == btnDeutschland)
				regions[0] = RegionType.RegionGermany.getId();
			 
			if (view == btnItalien)
				regions[0] = RegionType.RegionItaly.getId();

			if (view == btnFrankreich)
				regions[0] = RegionType.RegionFrance.getId();

			if (view == btnLiechtenstein) {
				regions[0] = RegionType.RegionLiechtenstein.getId();
				Log.e(getClass(), regions[0]);
			}

			if (view == btnOesterreich)
				regions[0] = RegionType.RegionAustria.getId();

			if (view == btnSchweiz)
				regions[0] = RegionType.RegionSwitzerland.getId();

			intent.putExtra("snowreport", snowreport);
			intent.putExtra("regions", regions);
			intent.putExtra("treeType", TreeType.SKIRESORT
					.name());
			
			intent.putExtra("categoryIds", mCategoryId);
			startActivity(intent);
			// In snow report mode this screen is closed, so back from the list returns past it.
			if (snowreport)
				this.finish();
		}
	}
	
	/**
	 * Resolves the category id and refreshes the stored ski-resort object ids when they are not
	 * from today, showing a delayed, cancelable progress dialog.
	 */
	private class UpdateTask extends AsyncTask<Void, Object, Object> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void executeWrapped(Void... params) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();
			// The dialog is shown only if loading takes longer than 400 ms; the show runs on the
			// UI thread under the timer's lock, so it cannot appear after onPostExecute has
			// cancelled the timer.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(SkiresortActivity.this, "",
											getString(R.string._Wird_geladen_____),
											true, true,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
													// Cancelling this first load closes the whole
													// screen, since nothing on it works without the
													// category id.
													SkiresortActivity.this.finish();
												}
											});
								}
							}
						}
					});
				}
			}, 400);
		}

		@Override
		protected Object doInBackground(Void... params) {
			
			CategoryItem tree = mApiV2.getCategoryTree(SkiresortActivity.this, TreeType.SKIRESORT);
			// getIdOrChildIds is taken as the category id; a null tree also leaves it null, which
			// skips the update.
			mCategoryId = tree == null ? null : tree.getIdOrChildIds();
			if (mCategoryId == null)
				Log.e(getClass(), "Aborted updating skiresorts cause categoryId is missing");
			else {
				Date stampDate = null;
				try {
					// The last-modified value is parsed as epoch milliseconds; if it is not a
					// number, stampDate stays null and the update is forced.
					long stamp = Long.parseLong(api.getLastModified(mCategoryId));
					stampDate = new Date(stamp);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				Date currentDate = new Date(System.currentTimeMillis());  

				// Comparing yyyyMMdd strings checks the calendar day, not a 24-hour window: a
				// stamp of 23:59 yesterday and a current time of 00:01 give different strings, so
				// an update runs.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
				if (stampDate == null || !(sdf.format(stampDate).equals(sdf.format(currentDate)))) {
					Log.e(getClass(), "Updating skiresorts");
					api.updateCategoryOids(mCategoryId, TreeType.SKIRESORT, false, null, "");
					Log.e(getClass(), "Updating done");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// This takes the same lock as the delayed show, so either the dialog is already up and
			// is dismissed here, or the cancelled timer keeps it from appearing.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}

	/**
	 * Runs a web search for ski resorts and opens the list with the returned object ids, or shows
	 * a no-result dialog.
	 */
	private class SearchTask extends
			AsyncTask<String, Object, String[]> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;

		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void executeWrapped(String... params) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(SkiresortActivity.this, "",
											getString(R.string._Wird_geladen_____),
											true, true,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
													// cancel(false) lets the running search finish, but
													// AsyncTask then calls onCancelled instead of
													// onPostExecute, so neither the list nor the
													// no-result dialog appears.
													SearchTask.this.cancel(false);
												}

											});
								}
							}
						}
					});
				}
			}, 400);
		}

		@Override
		protected String[] doInBackground(String... params) {
			  try {
				  // params[0] is the encoded query and params[1] the category id; an empty list or
				  // any exception, including one from a null search result, yields null.
				  ArrayList<String> searchresult = OAApiV1
							.instance(SkiresortActivity.this).searchOnWeb(
									params[0], params[1]);
					Log.e(getClass(), "Searchresult: size = " + searchresult.size());
					if (searchresult.size() > 0) {
						String[] oidsResult = new String[searchresult.size()];
						searchresult.toArray(oidsResult);
						return oidsResult;
					} else
						return null;
		        } catch (Exception e) {
		            return null;
		        }
		}

		@Override
		protected void onPostExecute(String[] result) {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}

			// A null category id counts as no result, as does a null or empty array, and each of
			// these leads to the alert below.
			if (mCategoryId != null
					&& result != null
					&& result.length != 0) {
				Intent intent = new Intent(SkiresortActivity.this,
						DetailListTabActivity.class);
				intent.putExtra("headerText", headerText);
				intent.putExtra("treeType",
						TreeType.SKIRESORT.name());
				// Object ids are passed instead of regions, so the list shows only the hits.
				intent.putExtra("objectIds", result);
				intent.putExtra("snowreport", snowreport);
				intent.putExtra("categoryIds", mCategoryId);
				startActivity(intent);
				if (snowreport)
					SkiresortActivity.this.finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SkiresortActivity.this);
				// The dialog is not cancelable, so the user must press OK; the screen stays open
				// for another search.
				builder.setTitle(getString(R.string.Kein_Ergebnis))
						.setMessage(getString(R.string.Die_Suche_war_leider_erfolglos))
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

}
