/*
 * Shows a page in an embedded WebView and routes each url it gets by its scheme or suffix.
 * onCreate reads the intent extras that choose the navigation bar, zoom, orientation and
 * fullscreen modes. It wires the back and forward buttons and the web view client to one progress
 * bar, then passes its url to the static handleUrlLoading. That method loads content into the
 * WebView directly, builds html off the main thread (from assets, a feed or a region description),
 * finishes the activity with a result, or hands the url to handleUrlExtern. handleUrlExtern starts
 * other activities, dialogs or ACTION_VIEW intents.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.community.CommentActivity;
import de.mirorix.community.CommunityAccess;
import de.mirorix.community.ConditionActivity;
import de.mirorix.objects.FeedItem;
import de.mirorix.objects.RegionDescription;
import de.mirorix.share.SharingController;
import de.mirorix.templates.RegionTemplate;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.IImageHolder;
import de.mirorix.utils.Log;
import de.mirorix.utils.WebViewExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * View for displaying web pages. You can start this activity by passing an
 * {@link Intent} with the following attributes: <br/>
 * - "headerText" ActionBar title<br/>
 * - "url" URL to display<br/>
 * - "loadInNewActivityInstance" flag to indicate if passed url should be loaded
 * in a new activity instance<br/>
 * - "extractorKeys" Bundle with key/value pairs for extracting values from a
 * html form <br/>
 */
public class WebViewActivity extends ActionBarActivity implements View.OnClickListener
{
	
	
	
	/**
	 * Intent extra; when true, onCreate hides the back/forward bar without changing zoom or
	 * viewport settings.
	 */
	public static final String KEY_HIDE_NAVIGATION_BAR = "hideNavigationBar";
	
	// An intent extra if true the resolving of the url must be ignored
	public static final String KEY_MIRORIX_INTENT_FILTER = "mirorixIntentFilter";
	
	public static final String KEY_EXTRACTOR_KEYS = "extractorKeys";
	
	/**
	 * Intent extra; handleUrlLoading puts this same literal key on the intents it builds, so a new
	 * instance opens its own links in further instances too.
	 */
	public static final String KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE = "loadInNewActivityInstance";
	
	// Individual web layout. Contains progress bars
	private RelativeLayout  webViewNavbar;
	/**
	 * Shared with the web view client, which also receives both navigation buttons.
	 */
	private ProgressBar     progressLarge;
	
	private ImageButton    buttonBack;
	private ImageButton    buttonForward;
	
	/**
	 * Parent of the WebView; onDestroy detaches the WebView from it before destroying it.
	 */
	private RelativeLayout  mWebViewLayout;
	private WebView         webView;
	
	private MirorixWebViewClient mWebViewClient;
	
	// Holds the url
	private String          url;
	
	/**
	 * Copied from the intent; when true the client is told to open links in new activity instances
	 * and the bar and zoom are turned off.
	 */
	private boolean         mLoadInNewActivityInstance;
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The activity must be started with a "url" extra: a missing one reaches url.startsWith in
		// handleUrlLoading and fails there.
		super.onCreate(savedInstanceState, 5L);
		setContentView(R.layout.webviews);

		// Set the action bar title
		setActionBarTitle(getIntent().getStringExtra("headerText"));
		
		url = getIntent().getStringExtra("url");
		
		mLoadInNewActivityInstance = getIntent().getBooleanExtra(KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, false);

		// Assign layouts
		webViewNavbar = (RelativeLayout) findViewById(R.id.webViewNavbar);
		progressLarge = (ProgressBar) findViewById(R.id.progressBarLarge);
		
		mWebViewLayout = (RelativeLayout) findViewById(R.id.webViewLayout);
		webView = (WebView) findViewById(R.id.webView);
		
		buttonBack = (ImageButton) findViewById(R.id.buttonBackward);
		buttonForward = (ImageButton) findViewById(R.id.buttonForward);
		
		buttonBack.setOnClickListener(this);
		// Alpha 102 of 255 leaves the button backgrounds about 40% opaque.
		buttonBack.getBackground().setAlpha(102);
		buttonForward.setOnClickListener(this);
		buttonForward.getBackground().setAlpha(102);
		
		// The client gets the progress bar and both buttons, so it can update them as pages load.
		mWebViewClient = new MirorixWebViewClient(this, progressLarge, buttonBack, buttonForward);
		webView.setWebViewClient(mWebViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		
		if (getIntent().hasExtra(KEY_EXTRACTOR_KEYS))
		{
			WebViewExtractor webViewExctractor = new WebViewExtractor(webView, getIntent().getBundleExtra(KEY_EXTRACTOR_KEYS));
			mWebViewClient.setWebViewExctractor(webViewExctractor);
		}
		
		// Scaling features
		webView.getSettings().setBuiltInZoomControls(true);
		
		// Pages opened in new instances get no navigation bar, since each link is its own
		// activity, and no zoom controls.
		if (mLoadInNewActivityInstance)
		{
			mWebViewClient.setLoadInNewActivityInstanceEnabled(true);
			
			webViewNavbar.setVisibility(View.GONE);
			
			webView.getSettings().setBuiltInZoomControls(false);
		}

		// Launching in landscape mode?
		boolean landscape = getIntent().getBooleanExtra("landscape", false);
		// Launching in fullscreen mode?
		boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);
		// Orientation is locked to landscape only when the extra is true; otherwise the default
		// orientation applies.
		if (landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (fullscreen)
		{
			// Fullscreen also hides the bar and shows the large progress bar right away.
			mWebViewClient.setFullscreenEnabled(true);
			// Hide navigation
			webViewNavbar.setVisibility(View.GONE);
			// Show progressbar
			progressLarge.setVisibility(View.VISIBLE);
			
			// Overview mode with a wide viewport makes the page fit the screen width, as used for
			// the fullscreen image pages built in handleUrlExtern.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}
		
		boolean hideNavigationBar = getIntent().getBooleanExtra(KEY_HIDE_NAVIGATION_BAR, false);
		if (hideNavigationBar)
		{
			webViewNavbar.setVisibility(View.GONE);
		}
		
		// The spinner starts on here; the failure branches of handleUrlLoading switch it off
		// again.
		setSupportProgressBarIndeterminateVisibility(true);
		
		// Both flags are false, so this activity's own url is always loaded here or routed to
		// handleUrlExtern, never forwarded to another new instance.
		handleUrlLoading(this, webView, mWebViewClient, url, false, false, false);
	}
	
	
	
	
	/**
	 * Branches are tried in order, and the first match wins. onlyLoadExtern skips all loading
	 * here. The new-instance test comes before the scheme tests, so those schemes then open a new
	 * WebViewActivity instead of this WebView. A file url ending in .pdf matches no loading branch
	 * and reaches handleUrlExtern through the final else, where it is copied out and opened as a
	 * PDF. An http url ending in .pdf goes through the web viewer branch.
	 */
	public static void handleUrlLoading(SherlockFragmentActivity activity, WebView webView, MirorixWebViewClient webViewClient, String url, boolean onlyLoadExtern, boolean loadInNewActivityInstance, boolean disableActivityAnimation)
	{
		if (onlyLoadExtern)
		{
			Log.e(activity.getClass(), "Handle url extern");
			handleUrlExtern(activity, webView, url);
		}
		else
		{
			Log.e(WebViewActivity.class, "Handle url intern");
			
			// Only load normal web url's in a new activity instance.
			if (loadInNewActivityInstance && activity != null && urlCanBeHandledInNewInstance(url))
			{
				Log.e(activity.getClass(), "Loading in new activity instance");
				
				Intent intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", url);
				// disableActivityAnimation only adds FLAG_ACTIVITY_NO_ANIMATION; the url and flag
				// are always passed.
				intent.putExtra("loadInNewActivityInstance", loadInNewActivityInstance);
				if (disableActivityAnimation)
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(intent);
			}
			else if ((url.startsWith("file://") && !url.endsWith(".pdf")) || url.startsWith("file-newcontroller://")) // Show static stuff
			{
				Log.e(activity.getClass(), "Loading file url");

				// Kept as the history url of the generated page, so the WebView's back list holds
				// the original file url that onClick checks for.
				final String historyUrl = url;
				new AsyncTask<String, Void, String>()
				{
					
					@Override
					protected String doInBackground(String... params)
					{
						// Asset reading runs off the main thread; a null result means the asset
						// could not be read.
						return fileUriToHtmlString(activity,params[0]);
					}
					
					
					@Override
					protected void onPostExecute(String result)
					{
						// Skips touching the WebView of an activity that is finishing, since
						// onDestroy destroys it.
						if (!activity.isFinishing())
						{
							if (result != null)
							{
								// Using the asset root as base url lets relative links and images
								// in the html resolve against the app's assets.
								webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", historyUrl);
							}
							else
							{
								activity.setSupportProgressBarIndeterminateVisibility(false);
							}
						}
					}
				}.execute(url);
			}
			else if (url.endsWith(".html") || url.startsWith("http://") || url.startsWith("https://"))
			{
				Log.e(activity.getClass(), "Loading normal web url");
				
				// PDFs over http are shown through the hosted document viewer by passing the whole
				// url as its url parameter.
				if (url.endsWith(".pdf"))
				{
					webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
				}
				else
					webView.loadUrl(url);
			}
			else if (url.startsWith("webimage://")) // Show static stuff
			{
				Log.e(activity.getClass(), "loading webimage url");
				
				String imageUrl = url.substring(11);
				webView.loadData(String.format(WEBIMAGE_TEMPLATE, imageUrl), "text/html", "utf-8");
			}
			else if (url.startsWith("feed://")) // Show static stuff
			{
				Log.e(activity.getClass(), "loading feed url");
				
				new AsyncTask<String, Void, String>()
				{
					
					@Override
					protected String doInBackground(String... params)
					{
						// Fetching and parsing the feed happens in the background; a null result
						// covers both network and parse failures.
						return getHtmlString(activity, params[0]);
					}
					
					
					@Override
					protected void onPostExecute(String result)
					{
						if (!activity.isFinishing())
						{
							if (result != null && webView != null)
							{
								// No base url is given, so links in the generated html must be
								// absolute.
								webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
							}
							else
							{
								Toast.makeText(activity, R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_, Toast.LENGTH_LONG).show();
								activity.setSupportProgressBarIndeterminateVisibility(false);
							}
						}
					}
				}.execute(url);
			}
			else if (url.startsWith("continue://collector"))
			{
				// Ends the activity with RESULT_OK and no data, returning control to whatever
				// started it for a result.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
			else if (url.startsWith("continue://form"))
			{
				// Relies on an extractor having been set, which onCreate does only when the
				// extractorKeys extra is present.
				WebViewExtractor webViewExctractor = webViewClient.getExtractor();
				
				webViewExctractor.extractData(new WebViewExtractor.IExtractorListener()
				{
					
					@Override
					public void onDataExctracted(Intent data)
					{
						// The extracted form values travel back as the result Intent, then the
						// activity closes.
						activity.setResult(Activity.RESULT_OK, data);
						activity.finish();
					}
				});
			}
			else if (url.startsWith("template-region://"))
			{
				
				final String historyUrl = url;
				final String regionId = url.replace("template-region://", "");
				
				// Set before the page is built, so the client is already in extern-only mode when
				// the generated region page loads.
				webViewClient.setOnlyLoadExternEnabled(true);
				
				new AsyncTask<String, Void, String>()
				{

					@Override
					protected String doInBackground(String... params)
					{
						// The region description is fetched in the background; null from the API
						// leaves the WebView untouched and only stops the spinner.
						RegionDescription regionDescription = OAApiV1.instance(activity).getRegionDescription(regionId);
						
						if (regionDescription != null)
						{
							RegionTemplate regionTemplate = new RegionTemplate(activity);
							
							regionTemplate.populateWebView(regionDescription, webView);
							
							return regionTemplate.getGeneratedContent();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(String result)
					{
						if (!activity.isFinishing())
						{
							if (result != null)
							{
								webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", historyUrl);
							}
							else
							{
								activity.setSupportProgressBarIndeterminateVisibility(false);
							}
						}
					};
				}.execute(url);
			}
			else
			{
				// Reached by every custom scheme handled in handleUrlExtern and by file urls
				// ending in .pdf.
				handleUrlExtern(activity, webView, url);
			}
		}
	}
	
	
	/**
	 * Lists the same schemes and suffixes that the loading branches of handleUrlLoading show
	 * inside a WebView; custom action schemes are excluded so they still run in the current
	 * activity.
	 */
	private static boolean urlCanBeHandledInNewInstance(String url)
	{
		return url.startsWith("file://") || url.startsWith("file-newcontroller://") || url.endsWith(".html") || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("webimage://") || url.startsWith("feed://");
	}
	
	
	
	/**
	 * The single %s receives the image url, giving a page that holds only that image.
	 */
	private static final String WEBIMAGE_TEMPLATE = "<img src=\"%s\"/>";
	
	
	
	/**
	 * Each custom scheme maps to one action. Any exception raised inside, including a url without
	 * the expected slash, a failed cast or no matching app, ends in the toast at the bottom.
	 */
	private static void handleUrlExtern(Activity activity, WebView webView, String url)
	{
		Intent intent = null;
		
		
		try
		{
			// Special handling if we must add a comment and attach it to the
			// related object.
			if (url.startsWith("addcomment://"))
			{
				
				String params = url.replace("addcomment://", "");
				String category = params.substring(0, params.indexOf("/"));
				String relatedObjectId = params.substring(params.indexOf("/") + 1, params.length());
				// Open the comment form
				Intent productIntent = new Intent(activity, CommentActivity.class);
				// Started with request code 434 (432 for conditions, 433 for details), so the
				// result goes to the calling activity's onActivityResult.
				productIntent.putExtra("CATEGORY", category);
				productIntent.putExtra("RELATED_OBJECT", relatedObjectId);
				// Start dialog
				activity.startActivityForResult(productIntent, 434);
			}
			// Special handling if we must share the link of the
			// related object with a third party app.
			else if (url.startsWith("showsharingoptions://"))
			{
				SharingController sharingController = new SharingController(activity);
				// The text after the prefix is handed to the sharing controller as the thing to
				// share.
				sharingController.share(url.replace("showsharingoptions://", ""));
			}
			// Special handling if we must delete an specified item.
			else if (url.startsWith("deleteobject://"))
			{
				String objectId = url.replace("deleteobject://", "");
				// Only the id after the prefix is passed on; no confirmation is asked here.
				CommunityAccess.deleteCondition(objectId, activity);
			}
			// Special handling if we must add a condition and attach it to the
			// related object.
			else if (url.startsWith("addcondition://"))
			{
				Intent productIntent = new Intent(activity, ConditionActivity.class);
				productIntent.putExtra("RELATED_OBJECT", url.replace("addcondition://", ""));
				// Start dialog
				activity.startActivityForResult(productIntent, 432);
			}
			// Open the feedback form.
			else if (url.startsWith("sendfeedback://"))
			{
				intent = new Intent(activity, ShortcomingsDetectiveActivity.class);
				intent.putExtra("headerText", AppProperties.getShortcomingsDetectiveTitle());
				activity.startActivity(intent);
			}
			else if (url.startsWith("showobject://"))
			{
				String strObject = url.replace("showobject://", "");
				String objectType = strObject.substring(0, strObject.indexOf("/"));
				String objectId = strObject.replace(objectType, "").substring(1);
				// Create detail intent
				intent = new Intent(activity, DetailsTabActivity.class);
				intent.putExtra("objectId", objectId);
				intent.putExtra("objectType", objectType);
				// Start dialog
				activity.startActivityForResult(intent, 433);
			}
			else if (url.startsWith("weather://fullscreen"))
			{
				String objectId = url.replace("weather://fullscreen/", "");
				// Create detail intent
				intent = new Intent(activity, WeatherDetailsActivity.class);
				intent.putExtra("OBJECT_ID", objectId);
				// Start dialog
				activity.startActivity(intent);
			}
			// Warn if booking webpage will be opened.
			else if (url.startsWith("openbookingurl://"))
			{
				// Create url to open in WebViewActivity
				final String bookingUrl = url.replace("openbookingurl://", "");
				
				// The dialog cannot be cancelled by back or outside taps, so the user must pick
				// one of the two buttons.
				AlertDialog.Builder bookingDialogBuilder = new AlertDialog.Builder(activity);
				bookingDialogBuilder.setCancelable(false).setMessage(R.string.Direkt_beim_Anbieter_buchen).setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// create WebViewActivity
						Intent intent = new Intent(activity, WebViewActivity.class);
						intent.putExtra("url", bookingUrl);
						// The booking page opens in a new WebViewActivity with only the url extra,
						// so the default navigation bar and zoom apply.
						activity.startActivity(intent);
					}
				});
				// Show dialog
				AlertDialog bookingDialog = bookingDialogBuilder.create();
				bookingDialog.show();
			}
			else
			{
				// Special handling if we want to use the gallerypager.
				if (url.startsWith("commentgallery://"))
				{
					String params = url.replace("commentgallery://", "");
					String commentIndex = params.substring(0, params.indexOf("/"));
					String imageIndex = params.substring(params.indexOf("/") + 1, params.length());
					// Obtain the reference of the interface of the implemented
					// activity
					IImageHolder activityInstance = (IImageHolder) activity;
					// The calling activity must implement IImageHolder; a different activity makes
					// the cast throw and ends in the toast.
					if (activityInstance != null)
					{
						// Request string array from implemented activity
						String[] imageUrls = activityInstance.getCommentImagesForGalleryPager(Integer.parseInt(commentIndex));
						// If the activity returns no image urls, this branch is left and the url
						// continues through the checks below, ending as a plain ACTION_VIEW
						// intent.
						String[] imageDesc = activityInstance.getCommentImageDescriptionsForGalleryPager(Integer.parseInt(commentIndex));
						
						// Create and start the intent if url array is different
						// from null, otherwise fall through
						if (imageUrls != null)
						{
							intent = new Intent(activity, GalleryPager.class);
							intent.putExtra("extra_items", imageUrls);
							// Set image descriptions in array if different from
							// null
							if (imageDesc != null)
							{
								intent.putExtra("extra_descs", imageDesc);
							}
							// The start index is the image index from the url; descriptions are
							// optional.
							intent.putExtra("extra_index", Integer.parseInt(imageIndex));
							activity.startActivity(intent);
							// Returns here so the gallery is not followed by the generic
							// startActivity below.
							return;
						}
					}
				}
				if (url.endsWith(".pdf"))
				{
					intent = new Intent(Intent.ACTION_VIEW);
					// The PDF asset is copied to external storage first because other apps cannot
					// read this app's assets.
					String pdfPath = handlePdfAsset(activity, url);
					if (pdfPath == null)
					{
						// A null path (storage not mounted or copy failed) ends the call silently,
						// without a toast.
						return;
					}
					intent.setDataAndType(Uri.parse("file://" + pdfPath), "application/pdf");
				}
				else if (url.startsWith("fullscreen://"))
				{
					intent = new Intent(activity, WebViewActivity.class);
					String params = url.replace("fullscreen://", "");
					int jsonStartIndex = params.indexOf("/");
					String imageId = jsonStartIndex > -1 ? params.substring(0, jsonStartIndex) : params;
					String headerText = jsonStartIndex > -1 ? params.replace(imageId, "").substring(1) : null;
					
					if (!imageId.startsWith("{"))
					{
						intent.putExtra("url", String.format("webimage://http://images.example/img/1024/1024//%s/t", imageId));
						intent.putExtra("landscape", true);
						intent.putExtra("fullscreen", true);
						if (headerText != null)
						{
							try
							{
								CryptoUtils cryptoUtil = CryptoUtils.getInstance();
								// The header text travels encrypted in the url; if decryption
								// fails the header is left out but the activity still starts.
								headerText = cryptoUtil.decryptString(headerText);
								intent.putExtra("headerText", headerText);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						// An image id that was never filled in has no picture to show.
						return;
					}
				}
				// Specify google market as intent cos some url's will (e.g.
				// market://details?id=your.package.name)
				// dont launch
				else if (url.startsWith("market://"))
				{
					// Launch market
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					// A store url is first given to any app that handles it; the method returns
					// only when that start succeeds.
					marketIntent.setData(Uri.parse(url));
					try
					{
						activity.startActivity(marketIntent);
						return;
					}
					// The android market is unavailable, start the intent in any
					// web browser
					catch (ActivityNotFoundException e)
					{
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url.replace("market://", "http://play.google.com/store/apps/")));
					}
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// Urls beginning with the configured API key get the extra that tells the
					// receiver not to resolve the url again.
					if (url.startsWith(AppProperties.getApiSettings().getApiKey()))
					{
						intent.putExtra(KEY_MIRORIX_INTENT_FILTER, true);
					}
				}
				// Shared start point for the pdf, fullscreen, store-fallback and generic intents
				// built above.
				activity.startActivity(intent);
			}
		}
		// No app in the device can handle such intent
		catch (Exception e)
		{
			// Covers every failure in the branches above, not only a missing app.
			Toast.makeText(activity, R.string.Auf_Ihrem_Geraet_ist_leider_keine_geeignete_Anwendung_zum_Oeffnen_der_Datei_installiert_, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	

	
	/**
	 * Loads the html content of a file url from the assets. Urls with another
	 * scheme are returned unchanged. This method may return null.
	 * 
	 * @param context
	 *            Context
	 * @param url
	 *            String
	 */
	private static String fileUriToHtmlString(Context context, String url)
	{
		// A trailing slash is dropped first, so the last path segment is the file name.
		if (url.endsWith("/"))
		{
			url = url.substring(0, url.length() - 1);
		}
		
		String path, filename;
		String htmlString = null;
		
		if (url.startsWith("file://"))
		{
			path = url.replace("file://", "");
			
			if (path.contains("/"))
			{
				filename = path.substring(path.lastIndexOf("/") + 1);
				path = path.replace("/" + filename, "");
				if (path.contains("/android_asset/"))
					path = path.replace("/android_asset/", "");
			}
			else
			{
				filename = path;
				path = "";
			}
		}
		else if (url.startsWith("file-newcontroller://"))
		{
			path = url.replace("file-newcontroller://", "");
			
			if (path.contains("/"))
			{
				filename = path.substring(path.lastIndexOf("/") + 1);
				path = path.replace("/" + filename, "");
			}
			else
			{
				filename = path;
				path = "";
			}
		}
		else
		{
			return url;
		}
		
		Log.e(WebViewActivity.class, filename + " " + path);
		
		// The asset folder and file name are read through AssetUtils; its result is returned as
		// is.
		htmlString = AssetUtils.getContent(context, path, filename);
		
		return htmlString;
	}
	
	
	/**
	 * Copies the pdf asset of the specified URL into a file in the device
	 * external storage and returns its path, or null on failure
	 * 
	 * @param activity
	 *            Activity
	 * @param url
	 *            String
	 */
	public static String handlePdfAsset(Activity activity, String url)
	{
		// One fixed file name is reused, so each call replaces the PDF copied by the previous one.
		String pdfName = "tmp.pdf";
		String pdfPath = null;
		
		// Without mounted external storage nothing is written and null is returned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			InputStream pdf;
			try
			{
				File file = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
				if (!file.exists())
					file.mkdir();
				file = new File(file, pdfName);
				// Any earlier copy is removed and an empty file created before the new content is
				// written.
				if (file.exists())
					file.delete();
				file.createNewFile();
				
				AssetManager assetManager = activity.getAssets();
				
				// Replace the path to retrieve the asset in android
				String path = url.replace("file://", "");
				path = path.replace("/android_asset/", "");
				
				pdf = assetManager.open(path);
				
				OutputStream output = new FileOutputStream(file);
				copyStream(pdf, output);
				output.flush();
				output.close();
				
				// The path is set only after a complete copy, so an IOException anywhere above
				// leaves it null.
				pdfPath = file.getAbsolutePath();
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return pdfPath;
	}
	
	
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; only the bytes actually read are written
	 * each time.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		out.flush();
	}
	
	
	
	@Override
	public void onClick(final View view)
	{
		if (view == buttonBack)
		{
			if (webView.canGoBack())
			{
				WebBackForwardList history = webView.copyBackForwardList();
				// canGoBack guarantees the current index is at least 1, so the previous entry
				// exists.
				String historyUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
				webView.goBack();
				Log.e(getClass(), "history url : " + historyUrl);
				
				// These pages were loaded from generated html with the file url only as history
				// url, so the url is also passed to the client's shouldOverrideUrlLoading.
				if (historyUrl.startsWith("file://") || historyUrl.startsWith("file-newcontroller://"))
				{
					mWebViewClient.shouldOverrideUrlLoading(webView, historyUrl);
				}
			}
		}
		else if (view == buttonForward)
		{
			if (webView.canGoForward())
				webView.goForward();
		}
	}
	
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The WebView is detached from its layout and emptied before destroy(), so it is not
		// destroyed while still in the view tree.
		if (webView != null)
		{
			mWebViewLayout.removeView(webView);
			webView.removeAllViews();
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
	}
	
	
	
	/**
	 * Fetches a feed, collects item, title, link, date, description and enclosure url into
	 * FeedItems, then renders them as one html page. Any exception, including an unreachable host,
	 * returns null.
	 */
	private static String getHtmlString(Activity activity, String url)
	{
		String htmlString = null;
		
		try
		{
			XmlPullParser parser;
			XmlPullParserFactory parserFactory;
			
			// Only the scheme is swapped; the rest of the feed url is fetched over plain http.
			url = url.replace("feed://", "http://");
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parser = parserFactory.newPullParser();
			
			// A null stream from getFromWeb makes the reader constructor throw, which the catch
			// turns into a null result.
			InputStream inputStream = getFromWeb(url);
			parser.setInput(new InputStreamReader(inputStream, "UTF-8"));
			
			// Dates are parsed in US locale, so English day and month names match, with or without
			// seconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);
			SimpleDateFormat dateFormatWithSeconds = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			List<FeedItem> items = new ArrayList<FeedItem>();
			boolean insideItem = false;
			String title = null;
			String link = null;
			Date date = null;
			String description = null;
			String imageUrl = null;
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// Tags outside an item, such as the channel title, are ignored because
					// insideItem is false there.
					if (parser.getName().equals("item"))
					{
						insideItem = true;
					}
					else if (insideItem && parser.getName().equals("title"))
					{
						title = parser.nextText();
					}
					else if (insideItem && parser.getName().equals("link"))
					{
						link = parser.nextText();
					}
					else if (insideItem && (parser.getName().equals("date") || parser.getName().equals("pubDate")))
					{
						String dateText = parser.nextText();
						// The pattern with seconds is tried first; if it fails, the one without
						// seconds is used, and if that fails too, parse throws and the whole feed
						// yields null.
						date = dateFormatWithSeconds.parse(dateText, new ParsePosition(0));
						if (date == null)
							date = dateFormat.parse(dateText);
					}
					else if (insideItem && parser.getName().equals("description"))
					{
						description = parser.nextText();
					}
					else if (insideItem && parser.getName().equals("enclosure"))
					{
						// Takes the first attribute named "url" on the enclosure tag as the item's
						// image.
						for (int i = 0; i < parser.getAttributeCount(); i++)
						{
							if (parser.getAttributeName(i).equals("url"))
							{
								imageUrl = parser.getAttributeValue(i);
								break;
							}
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item") && insideItem)
				{
					insideItem = false;
					// An item is stored only when its closing tag is seen, using the values
					// collected since it opened.
					items.add(new FeedItem(title, link, date, description, imageUrl));
				}
				eventType = parser.next();
			}
			
			// Dates are written as day.month.year and time as hours:minutes.
			SimpleDateFormat dateToStringFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			SimpleDateFormat timeToStringFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
			
			StringBuffer returnB = new StringBuffer();
			returnB.append("<html><head><META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\"></head><body>");
			for (FeedItem f : items)
			{
				returnB.append("<h3 style=\"display:inline\">");
				returnB.append(htmlEncode(f.getTitle()));
				returnB.append("</h3><br/>");
				// The date line is left out when no date was parsed; the string resource takes the
				// date and time as its two arguments.
				if (f.getDate() != null)
					returnB.append(String.format(activity.getString(R.string.am__s_um__s_Uhr), dateToStringFormat.format(f.getDate()), timeToStringFormat.format(f.getDate())));
				returnB.append("<p>");
				// The image is floated left at 100 pixels wide, next to the description.
				returnB.append(String.format(Locale.GERMAN, "<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">", htmlEncode(f.getImageUrl())));
				returnB.append(String.format(Locale.GERMAN, "<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>", f.getDescription(), htmlEncode(f.getLink())));
				Log.e(WebViewActivity.class, f.getDescription());
				returnB.append("</p>");
				returnB.append("<br/><hr><br/>");
			}
			returnB.append("</body></html>");
			htmlString = returnB.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return htmlString;
	}
	
	
	
	private static String htmlEncode(String text)
	{
		// Passes null through instead of encoding it, so callers may give missing feed fields.
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	
	
	/**
	 * Runs a plain GET and returns the response body stream, or null when there is no entity or an
	 * exception is raised.
	 */
	private static InputStream getFromWeb(String request)
	{
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(request);
		
		try
		{
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null)
			{
				InputStream inputStream = httpEntity.getContent();
				return inputStream;
			}
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached when the response had no entity or any of the caught exceptions occurred.
		return null;
	}
}
