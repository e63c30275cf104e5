/*
 * Shares a tour or point of interest on Twitter as a status with an image, and runs the OAuth
 * login first when no access token is stored. Posting and each login step run on background
 * threads. Login results come back to the UI thread through mHandler: what is 0 for success or 1
 * for failure, and arg1 is 1 for the request-token step or 2 for the access-token step. The
 * request-token step opens a login dialog, whose callback URL is passed to processToken; that
 * stores the token and notifies every registered TwDialogListener. A pending listener added by
 * loginThenPostAsync resumes the post after a successful login.
 */
package de.mirorix.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterConnector
{
	/**
	 * %s is replaced with the object's image id, and the result is URL-decoded before it is
	 * opened.
	 */
	private static final String TOUR_IMAGE_URL = "http://img.oastatic.com/img/1024/1024//%s/t";
	/**
	 * getVerifier swaps this scheme's "twitterapp" for "http" so that URL can parse the callback.
	 */
	public static final String CALLBACK_URL = "twitterapp://connect";

	/**
	 * Used both by login listeners and by the login dialog; the dialog passes the callback URL to
	 * onComplete as value.
	 */
	public interface TwDialogListener
	{
		public void onComplete(String value);

		public void onError(String value);
	}

	private Context				mContext;
	private CommonsHttpOAuthConsumer	mHttpOauthConsumer;
	private OAuthProvider				mHttpOauthprovider;
	private String						mConsumerKey;
	private String						mSecretKey;
	private ProgressDialog				mProgressDlg;
	private TwitterSession				mSession;
	private Twitter						mTwitter;
	private AccessToken					mAccessToken;
	/**
	 * Ensures the consumer key and secret are set on mTwitter only once, on the first
	 * configureToken call that has a token.
	 */
	private boolean						mInit	= true;

	/**
	 * Every listener here is told the outcome of each login step; the first one, added in the
	 * constructor, always stays and shows the message as a toast.
	 */
	private ArrayList<TwDialogListener>	mDialogListeners;
	/**
	 * Holds the listener of the latest login-then-post request, so a repeated request replaces it
	 * instead of stacking a second post.
	 */
	private TwDialogListener			mPendingPostListener;

	public TwitterConnector(Context context)
	{
		mContext = context;
		mTwitter = new TwitterFactory().getInstance();
		mSession = new TwitterSession(context);
		mProgressDlg = new ProgressDialog(context);

		mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mConsumerKey = context.getString(R.string.twitter_consumer_key);
		mSecretKey = context.getString(R.string.twitter_secret_key);

		mHttpOauthConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
		mHttpOauthprovider = new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
		
		// A token saved by an earlier login lets posting start at once without authorization.
		mAccessToken = mSession.getAccessToken();
		mDialogListeners = new ArrayList<TwDialogListener>();

		mDialogListeners.add(new TwDialogListener()
		{
			public void onError(String value)
			{
				Toast.makeText(mContext, value, Toast.LENGTH_SHORT).show();
				;
			}

			public void onComplete(String value)
			{
				Toast.makeText(mContext, value, Toast.LENGTH_SHORT).show();
				;
			}
		});
		
		// Applies a stored token to mTwitter; without one, mTwitter stays unconfigured until
		// processToken sets a token.
		configureToken();
	}

	public void postTourOrPoiOnWall(final DetailedTourOrPoi tourOrPoi)
	{
		if (hasAccessToken())
		{
			postAsync(tourOrPoi);
		}
		else
		{
			loginThenPostAsync(tourOrPoi);
		}
	}

	/**
	 * Builds the status text from the title cut to 60 characters, then a space and the object's
	 * link, so a 70-character title keeps only its first 60. The image is attached when the image
	 * id is nonempty. Image failures are only logged and the status is sent without media; a post
	 * failure is only logged and shows no toast. The dialog is dismissed in every case.
	 */
	private void postAsync(final DetailedTourOrPoi tourOrPoi)
	{
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string._Wird_gepostet_____),
				true);
		dialog.show();

		new Thread(new Runnable()
		{
			public void run()
			{
				OAApiV1 api = OAApiV1.instance(mContext);
				String linkToObject = api.getLinkForTourOrPoi(tourOrPoi);
				String title = tourOrPoi.getTitle();
				if (title.length() > 60)
				{
					title = title.substring(0, 60);
				}
				String message = title += " " + linkToObject;
				
				StatusUpdate status = new StatusUpdate(message);
				
				if(!"".equals(tourOrPoi.getImageid()))
				{
				try
				{
					URL url = new URL(URLDecoder.decode(String.format(TOUR_IMAGE_URL, tourOrPoi.getImageid()),"UTF-8"));
					InputStream is = url.openConnection().getInputStream();

					status.setMedia("image", is);
				} 
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
				}
				try
				{
					mTwitter.updateStatus(status);
					// Toasts must be shown on the UI thread, so the success message goes through
					// mHandler.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							Toast.makeText(mContext, R.string.Inhalt_geteilt_Twitter, Toast.LENGTH_LONG).show();
						}
					});
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
				}
				finally
				{
					dialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Replaces any earlier pending listener, then registers one that posts after a successful
	 * login; either outcome removes it again.
	 */
	private void loginThenPostAsync(final DetailedTourOrPoi tourOrPoi)
	{
		mDialogListeners.remove(mPendingPostListener);
		mPendingPostListener = new TwDialogListener()
		{
			public void onComplete(String value)
			{
				// Removal is posted instead of done at once, because this runs while mHandler
				// iterates mDialogListeners, and removing during that loop could throw
				// ConcurrentModificationException.
				removeDialogListenerLater(this);
				postAsync(tourOrPoi);
			}

			public void onError(String value)
			{
				removeDialogListenerLater(this);
			}
		};
		addDialogListener(mPendingPostListener);
		login();
	}

	private void removeDialogListenerLater(final TwDialogListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mDialogListeners.remove(listener);
			}
		});
	}

	/**
	 * Does nothing when a token is already held.
	 */
	private void login()
	{
		if (!hasAccessToken())
		{
			authorize();
		}
	}

	public void addDialogListener(TwDialogListener listener)
	{
		mDialogListeners.add(listener);
	}

	private void configureToken()
	{
		if (mAccessToken != null)
		{
			if (mInit)
			{
				mTwitter.setOAuthConsumer(mConsumerKey, mSecretKey);
				mInit = false;
			}
			mTwitter.setOAuthAccessToken(mAccessToken);
		}
	}

	public boolean hasAccessToken()
	{
		return mAccessToken != null;
	}

	/**
	 * After this, hasAccessToken returns false, so the next post starts authorization again.
	 */
	public void resetAccessToken()
	{
		if (mAccessToken != null)
		{
			mSession.resetAccessToken();
			mAccessToken = null;
		}
	}

	public String getUsername()
	{
		return mSession.getUsername();
	}

	/**
	 * Fetches a request token off the UI thread. On success it sends what 0 with the authorization
	 * URL as obj; on failure it sends what 1 with an empty URL. arg1 1 marks this step for
	 * mHandler.
	 */
	public void authorize()
	{
		mProgressDlg.setMessage(mContext.getString(R.string._Verbinde_mit_Twitter_____));
		mProgressDlg.show();

		new Thread()
		{
			@Override
			public void run()
			{

				int what = 1;
				String url = "";

				try
				{
					url = mHttpOauthprovider.retrieveRequestToken(mHttpOauthConsumer, CALLBACK_URL);
					what = 0;
					Log.d(getClass(), "Request token url " + url);
				}
				catch (Exception e)
				{
					Log.d(getClass(), "Failed to get request token");
					e.printStackTrace();
				}

				mHandler.sendMessage(mHandler.obtainMessage(what, 1, 0, url));
			}
		}.start();
	}

	/**
	 * Exchanges the verifier for an access token in the background, applies it to mTwitter, checks
	 * it with verifyCredentials and saves it with the user's name; arg1 2 marks this step.
	 */
	public void processToken(String callbackUrl)
	{
		mProgressDlg.setMessage(mContext.getString(R.string._Verarbeite_____));
		mProgressDlg.show();

		// Parsed on the calling thread; an empty verifier still goes on to the exchange.
		final String verifier = getVerifier(callbackUrl);

		new Thread()
		{
			@Override
			public void run()
			{
				int what = 1;

				try
				{
					mHttpOauthprovider.retrieveAccessToken(mHttpOauthConsumer, verifier);

					mAccessToken = new AccessToken(
							mHttpOauthConsumer.getToken(), mHttpOauthConsumer.getTokenSecret());

					// Must come before verifyCredentials, which needs the token set on mTwitter.
					configureToken();

					User user = mTwitter.verifyCredentials();
					mSession.storeAccessToken(mAccessToken, user.getName());
					what = 0;
				}
				catch (Exception e)
				{
					Log.d(getClass(), "Error getting access token");
					e.printStackTrace();
				}

				mHandler.sendMessage(mHandler.obtainMessage(what, 2, 0));
			}
		}.start();
	}

	private String getVerifier(String callbackUrl)
	{
		String verifier = "";

		try
		{
			callbackUrl = callbackUrl.replace("twitterapp", "http");

			URL url = new URL(callbackUrl);
			String query = url.getQuery();

			String array[] = query.split("&");

			for (String parameter : array)
			{
				String v[] = parameter.split("=");

				try
				{
					if (URLDecoder.decode(v[0], "UTF-8").equals("oauth_verifier"))
					{
						verifier = URLDecoder.decode(v[1], "UTF-8");
						break;
					}
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e(getClass(), "Failed to get request token");
					e.printStackTrace();
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		return verifier;
	}

	/**
	 * Created with the connector and dispatches login results: what 1 reports the error for the
	 * step in arg1, what 0 with arg1 1 opens the login dialog for the URL in obj, and what 0 with
	 * arg1 2 reports success to every listener.
	 */
	private Handler	mHandler	= new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{
										// Both background login steps show mProgressDlg, so every
										// message closes it first.
										mProgressDlg.dismiss();

										if (msg.what == 1)
										{
											if (msg.arg1 == 1)
											{
												for (TwDialogListener listener : mDialogListeners)
												{
													listener.onError(mContext.getString(R.string.Anfragetoken_nicht_erhalten));
												}
											}
											else
											{
												for (TwDialogListener listener : mDialogListeners)
												{
													listener.onError(mContext.getString(R.string.Zugriffstoken_nicht_erhalten));
												}
											}
										}
										else
										{
											if (msg.arg1 == 1)
											{
												showLoginDialog((String) msg.obj);
											}
											else
											{
												for (TwDialogListener listener : mDialogListeners)
												{
													listener.onComplete(mContext.getString(R.string.Erfolgreich_eingeloggt));
												}
											}
										}
									}
								};

	/**
	 * Routes the dialog's callback URL into processToken; if the page cannot be opened, every
	 * registered listener gets the error instead.
	 */
	private void showLoginDialog(String url)
	{
		final TwDialogListener listener = new TwDialogListener()
		{
			public void onComplete(String value)
			{
				processToken(value);
			}

			public void onError(String value)
			{
				for (TwDialogListener listener : mDialogListeners)
				{
					listener.onError(mContext.getString(R.string.Seite_zur_Autorisierung_konnte_nicht_geoeffnet_werden));
				}
			}
		};

		new TwitterDialog(mContext, url, listener).show();
	}

}
