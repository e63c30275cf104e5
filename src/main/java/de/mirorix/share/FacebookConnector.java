/*
 * Shares a tour or point of interest on the user's Facebook wall through the Facebook Android SDK
 * classes. The constructor restores a stored session. postTourOrPoiOnWall posts at once when that
 * session is valid; otherwise it registers a one-shot auth listener and starts login, which
 * reports the dialog's outcome through the static SessionEvents. SessionListener saves the session
 * after a successful login and clears it on logout. The post request runs on a background thread
 * while a progress dialog shows, and results and listener removals go back through a Handler.
 */
package de.mirorix.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.BaseDialogListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;

public class FacebookConnector {

	private final static String FACEBOOK_PERMISSION = "publish_stream";
	private final static String TOUR_IMAGE_URL = "http://images.example/img/100/100//%s/t";

	private Facebook facebook = null;
	private SessionListener sessionListener;
	private Context context;
	private String[] permissions;
	private Handler handler;
	private Activity activity;

	public FacebookConnector(Activity activity, Context context) {
		String app_id = context.getString(R.string.facebook_id);
		facebook = new Facebook(app_id);

		sessionListener = new SessionListener();
		SessionStore.restore(facebook, context);

		this.context = context;
		this.permissions = new String[] { FACEBOOK_PERMISSION };
		// The Handler is bound to the constructing thread's looper, so deferred listener removals
		// and the success toast run on that thread.
		this.handler = new Handler();
		this.activity = activity;
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			removeAuthListenerLater(this);
			SessionEvents.removeLogoutListener(this);
			// Saving the session lets a later FacebookConnector restore it in its constructor.
			SessionStore.save(facebook, context);
			String toastMsg = context.getString(R.string.Erfolgreich_eingeloggt);
			Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
		}

		public void onAuthFail(String error) {
			removeAuthListenerLater(this);
			SessionEvents.removeLogoutListener(this);
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
		}

		public void onLogoutBegin() {}

		public void onLogoutFinish() {
			// Clearing the store keeps the next constructor from restoring a logged-out session.
			SessionStore.clear(context);
		}
	}

	/**
	 * Loggt den Nutzer ein, falls keine gültige Sitzung besteht
	 */
	private void login() {
		if (!facebook.isSessionValid()) {
			// The listeners are added to the static session events for this login only, and
			// removed once it has a result.
			SessionEvents.addAuthListener(sessionListener);
			SessionEvents.addLogoutListener(sessionListener);
			// FORCE_DIALOG_AUTH makes the login run in a dialog. Each outcome, including cancel,
			// is turned into a SessionEvents login success or error for the registered auth
			// listeners.
			facebook.authorize(activity, permissions, Facebook.FORCE_DIALOG_AUTH, new BaseDialogListener() {
						@Override
						public void onComplete(Bundle values) {
							Log.e("complete", "drin");
							SessionEvents.onLoginSuccess();
						}

						@Override
						public void onFacebookError(FacebookError e) {
							Log.e("ferror", "drin");
							SessionEvents.onLoginError(e.getMessage());
						}

						@Override
						public void onError(DialogError e) {
							Log.e("error", "drin");
							SessionEvents.onLoginError(e.getMessage());
						}

						@Override
						public void onCancel() {
							Log.e("cancel", "drin");
							// Cancelling is reported as an error with a fixed message, which the
							// auth listeners show as a toast.
							SessionEvents.onLoginError("Action Canceled");
						}
					});
		}
	}

	/**
	 * Postet einen Inhalt auf der Facebook-Chronik oder loggt Nutzer ein
	 * 
	 * @param tourOrPoi
	 */
	public void postTourOrPoiOnWall(final DetailedTourOrPoi tourOrPoi) {
		if (facebook.isSessionValid()) {
			postAsync(tourOrPoi);
		} else {
			loginThenPostAsync(tourOrPoi);
		}
	}

	/**
	 * Loggt den Nutzer ein und postet den Inhalt auf der Facebook-Chronik
	 * 
	 * @param tourOrPoi
	 */
	private void loginThenPostAsync(final DetailedTourOrPoi tourOrPoi) {
		// This listener removes itself after the first login result, so the content is posted once.
		SessionEvents.addAuthListener(new SessionEvents.AuthListener() {

			public void onAuthSucceed() {
				removeAuthListenerLater(this);
				postAsync(tourOrPoi);
			}

			public void onAuthFail(String error) {
				removeAuthListenerLater(this);
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		});
		login();
	}

	/**
	 * Entfernt den Listener, nachdem die aktuelle Benachrichtigung abgeschlossen ist
	 * 
	 * @param listener
	 */
	private void removeAuthListenerLater(final SessionEvents.AuthListener listener) {
		handler.post(new Runnable() {
			public void run() {
				SessionEvents.removeAuthListener(listener);
			}
		});
	}

	/**
	 * Zeigt den Ladedialog an, postet einen Inhalt auf der Facebook-Chronik
	 * 
	 * @param tourOrPoi
	 */
	private void postAsync(final DetailedTourOrPoi tourOrPoi) {
		// The dialog stays up until the request ends, and the finally block dismisses it on both
		// success and exception.
		final ProgressDialog dialog = ProgressDialog.show(context, "", context.getString(R.string._Wird_gepostet_____), true);
		dialog.show();

		Thread post = new Thread(new Runnable() {
					public void run() {
						boolean success = false;
						try {
							String res = facebook.request("me/feed", createRequestBundle(tourOrPoi), "POST");
							Log.e("FacebookConnector postTourOrPoiOnWall()", res);
							// Any non-null response counts as success. A failure shows no message,
							// only the logged stack trace.
							success = res != null;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (success) {
								// The toast is posted to the handler because this code runs on the
								// worker thread.
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(context, R.string.Inhalt_geteilt_Facebook, Toast.LENGTH_LONG).show();
									}
								});
							}
							dialog.dismiss();
						}
					}
				});
		post.start();
	}

	/**
	 * Erstellt ein Bundle mit Tourdaten, um dieses dann auf Facebook zu posten
	 * 
	 * @param tourOrPoi
	 * @return gefülltes Bundle
	 */
	private Bundle createRequestBundle(DetailedTourOrPoi tourOrPoi) {
		Bundle params = new Bundle();
		params.putString("link", OAApiV1.instance(context).getLinkForTourOrPoi(tourOrPoi));
		String title = tourOrPoi.getTitle();
		// Titles are cut to 60 characters and used for both name and caption, so a 75-character
		// title keeps its first 60.
		int tmp = Math.min(title.length(), 60);
		params.putString("name", title.substring(0, tmp));
		params.putString("caption", title.substring(0, tmp));
		// The long text is preferred, then the short text, and with neither no description is
		// sent.
		String description = tourOrPoi.getLongText() != null ? tourOrPoi.getLongText() : tourOrPoi.getShortText();
		if (description != null) {
			tmp = Math.min(description.length(), 200);
			// The cut to 200 characters happens before HTML is turned into plain text, so markup
			// counts toward the limit and the sent text can be shorter.
			SpannableString descString = new SpannableString(Html.fromHtml(description.substring(0, tmp)));
			params.putString("description", descString.toString());
		}

		// A picture is only attached when the image id is non-empty, and the id is inserted into
		// the image URL template.
		if (tourOrPoi.getImageid() != null && !tourOrPoi.getImageid().equals(""))
			params.putString("picture", String.format(TOUR_IMAGE_URL, tourOrPoi.getImageid()));

		return params;
	}
}
