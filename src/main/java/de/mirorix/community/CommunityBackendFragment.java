/*
 * Retained fragment that checks community account input and runs backend requests through a
 * CommunityRequestTask bound to a CommunityApi, reporting results to the host activity's
 * ICommunityActionListener. Most public actions build an IMessageListener that maps task messages
 * to listener callbacks, store it and a new task in mMessageListener and mRequestTask, enable a
 * progress dialog and then start the call; failed input checks report a message without starting a
 * task. Because the instance is retained, onAttach binds a pending task to a fresh API and
 * listener after recreation, and onDetach hides progress and detaches it. checkRegisterData must
 * succeed before register, and login, autoLogin or checkRegisterData fill mEmailData for
 * sendConfirmationRequest.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.LoginData;

import org.json.JSONObject;

/** Fragment holding the CommunityApi and accessing the backend */

public class CommunityBackendFragment extends SherlockFragment {
	/**
	 * Created again on every attach from the current activity, so a retained task is always
	 * re-bound to an API built from the activity that is attached now.
	 */
	private CommunityApi mApi;

	/**
	 * The one request that is resumed after recreation; each new action overwrites it, so only the
	 * latest request is re-attached in onAttach.
	 */
	private CommunityRequestTask mRequestTask;

	/**
	 * Kept next to the task so onAttach can hand it back after recreation; its callbacks read
	 * mListener when they run, so they reach the new activity or do nothing while detached.
	 */
	private ApiRequestTask.IMessageListener mMessageListener;

	/**
	 * Null between onDetach and onAttach, which is why each use below checks it first.
	 */
	private ICommunityActionListener mListener;

	/**
	 * Email options for the confirmation request, replaced by login, autoLogin and a successful
	 * checkRegisterData.
	 */
	private JSONObject mEmailData;
	/**
	 * Built only by checkRegisterData after all its checks pass; register passes whatever was last
	 * built here, or null if nothing was.
	 */
	private JSONObject mRegisterData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment and its fields through activity recreation, which is what lets
		// onAttach find mRequestTask again.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast enforces the host contract; a failing cast is rethrown with the activity's
			// name so the cause is readable.
			mListener = (ICommunityActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ICommunityActionListener");
		}
		/* create Api */
		mApi = new CommunityApi(activity);

		/* load profile options */
		if (!UserData.sportsAndQualificationsLoaded()) {
			// Two independent tasks without a listener load the sports and qualification trees,
			// only while UserData reports them missing; they are not stored in mRequestTask, so
			// they are never resumed.
			CommunityRequestTask requestTask1 = new CommunityRequestTask(mApi);
			requestTask1.loadFavouredSportsTree();
			CommunityRequestTask requestTask2 = new CommunityRequestTask(mApi);
			requestTask2.loadOutdoorQualificationsTree();
		}

		/* resume a retained request after the activity was recreated */
		if (mRequestTask != null) {
			// RUNNING shows the dialog again that onDetach hid; FINISHED means the result came in
			// while detached, so applyResult delivers it now and the field is cleared so it is not
			// delivered again on the next attach; any other status needs nothing.
			mRequestTask.attach(mApi, mMessageListener);
			switch (mRequestTask.getStatus()) {
			case RUNNING:
				mRequestTask.showProgress();
				break;
			case FINISHED:
				mRequestTask.applyResult();
				mRequestTask = null;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		if (mRequestTask != null) {
			// Hides the progress dialog while no activity is attached; onAttach shows it again if
			// the task is still running.
			mRequestTask.hideProgress();
			mRequestTask.detach();
		}
		super.onDetach();
	}

	/* API ****************************************************************************************/

	public void login(LoginData loginData) {
		// Incomplete login data is answered with LOGIN_DATA_MISSING and no request is sent.
		if (!loginData.isLoginReady()) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.LOGIN_DATA_MISSING);
		} else {
			mEmailData = EntityFactory.createEmailOptions(loginData.getUser());
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					// A locked profile is routed to onRegisterSucceeded, the same callback as a
					// new registration, and LOGIN_SUCCEEDED counts only if UserData also reports a
					// logged-in user, otherwise LOGIN_FAILED is reported instead.
					if (message == CommunityMessage.LOGIN_ACCESS_LOCKED) {
						/* customized handling of a locked profile */
						if (mListener != null)
							mListener.onRegisterSucceeded();
					} else if (message == CommunityMessage.LOGIN_SUCCEEDED) {
						/* customized logic for successful login */
						if (mListener != null)
							if (UserData.userLoggedIn())
								mListener.onLoginSuccessful();
							else
								mListener.onMessageOccurred(CommunityMessage.LOGIN_FAILED);
					} else {
						if (mListener != null)
							mListener.onMessageOccurred(message);
					}
				}
			};
			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string._Verarbeite_____);
			mRequestTask.login(loginData.getUser(), loginData.getPassword());
		}
	}

	public void autoLogin(LoginData loginData) {
		// Unlike login, every message other than a locked profile or a confirmed success becomes
		// onAutoLoginFailed, so errors such as a missing network are not shown as messages.
		if (!loginData.autoLogin()) {
			if (mListener != null)
				mListener.onAutoLoginFailed();
		} else {
			mEmailData = EntityFactory.createEmailOptions(loginData.getUser());
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					if (message == CommunityMessage.LOGIN_ACCESS_LOCKED) {
						/* customized handling of a locked profile */
						if (mListener != null)
							mListener.onRegisterSucceeded();
					} else {
						/* customized logic for successful auto login */
						if (mListener != null)
							if (message == CommunityMessage.LOGIN_SUCCEEDED && UserData.userLoggedIn())
								mListener.onLoginSuccessful();
							else
								mListener.onAutoLoginFailed();
					}
				}
			};
			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string.Anmeldung____);
			mRequestTask.login(loginData.getUser(), loginData.getPassword());
		}
	}

	public void logout() {
		// The logout task runs without listener or progress dialog, and success is reported at
		// once rather than after the server answers.
		mMessageListener = null;
		mRequestTask = new CommunityRequestTask(mApi);
		mRequestTask.logout();
		if (mListener != null)
			mListener.onLogoutSuccessful();
	}

	public void loadUserData() {
		mMessageListener = new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				// Any message triggers this check, but the listener hears only when UserData now
				// holds the profile, so a failed load gives no callback.
				if (UserData.userDataLoaded() && mListener != null)
					mListener.onUserDataLoaded();
			}
		};
		mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
		mRequestTask.enableProgressDialog(R.string._Lade_Profildaten____);
		mRequestTask.loadUserData();
	}

	public void requestNewPassword(String mail, String projectKey) {
		// Checked in order: an empty address gives RESET_NO_EMAIL, then a malformed one gives
		// RESET_WRONG_EMAIL; only a passing address starts the request.
		if (mail.length() == 0) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.RESET_NO_EMAIL);
		} else if (!isValidEmail(mail)) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.RESET_WRONG_EMAIL);
		} else {
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					if (mListener != null) {
						// On success onPasswordChanged fires and the message is still passed on,
						// so it is shown as well.
						if (message.equals(CommunityMessage.RESET_SUCCEEDED)) {
							mListener.onPasswordChanged();
						}
						mListener.onMessageOccurred(message);
					}
				}
			};
			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string._Verarbeite_____);
			mRequestTask.requestNewPassword(mail, projectKey);
		}
	}

	/**
	 * Resets the user profile's password,
	 * stating the succession/failure of this reset process.
	 * @param passwordChange	Bundle specifying the user's new password
	 * @param projectKey	The project key
	 */
	public void resetPassword(Bundle passwordChange, String projectKey) {
        // The hash comes from the bundle made by createHashBundle; the whole bundle is also handed
        // to the task along with it.
        String hash = passwordChange.getString("hash");
        String password = passwordChange.getString("password");
        String passwordRepeated = passwordChange.getString("passwordRepeated");
        // The first failing check wins: either field empty, then fewer than 8 characters, then a
        // mismatch; for example "abc" and "abc" gives REGISTER_PASSWORD_TOO_SHORT before equality
        // is tested.
        if (password.length() == 0 || passwordRepeated.length() == 0) {
            if (mListener != null)
                mListener.onMessageOccurred(CommunityMessage.CHANGE_PASSWORD_DATA_MISSING);
        } else if (password.length() < 8) {
            if (mListener != null)
                mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORD_TOO_SHORT);
        } else if (!password.equals(passwordRepeated)) {
            if (mListener != null)
                mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORDS_NOT_EQUAL);
        } else {
            mMessageListener = new ApiRequestTask.IMessageListener() {
                @Override
                public void onMessageOccurred(ApiRequestTask.IMessage message) {
                    if (mListener != null) {
                        if (message.equals(CommunityMessage.CHANGE_PASSWORD_SUCCESS)) {
                            mListener.onPasswordSuccessfullyReset();
                        }
                        mListener.onMessageOccurred(message);
                    }
                }
            };
            mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
            mRequestTask.enableProgressDialog(R.string._Verarbeite_____);
            mRequestTask.resetPassword(hash, passwordChange);
        }
	}

	public void checkRegisterData(Bundle registerBundle, String confirmationURL, String projectKey) {
		String firstName = registerBundle.getString("firstname");
		String lastName = registerBundle.getString("lastname");
		String email = registerBundle.getString("email");
		String password = registerBundle.getString("password");
		String passwordRepeated = registerBundle.getString("passwordRepeated");
		boolean newsletterYesNo = registerBundle.getBoolean("subscribe");
		if (firstName.length() == 0 || lastName.length() == 0) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.REGISTER_NAME_MISSING);
		} else if (!isValidEmail(email) || password.length() == 0) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.REGISTER_DATA_MISSING);
		} else if (password.length() < 8) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORD_TOO_SHORT);
		} else if (!password.equals(passwordRepeated)) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORDS_NOT_EQUAL);
		} else {
			// Valid data is only stored and announced here; no request is sent until register is
			// called, and the email also becomes the target for a later confirmation request.
			mEmailData = EntityFactory.createEmailOptions(email);
		    mRegisterData = EntityFactory.createRegisterOptions(
					firstName, lastName, email, password, newsletterYesNo, confirmationURL, projectKey);
			if (mListener != null)
				mListener.onRegisterDataValid();
		}
	}

	public void register() {
		mMessageListener = new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (mListener != null) {
					// Only a successful registration is passed on as such; every other message,
					// including unknown errors, is shown.
					if (message.equals(CommunityMessage.NO_NETWORK_CONNECTION)) {
						mListener.onMessageOccurred(message);
					} else if (message.equals(CommunityMessage.REGISTER_ALREADY_REGISTERED)) {
						// An already registered email asks the host to offer the new-member path
						// and also shows the message.
						mListener.onRegisterAsNewMemberRequest();
						mListener.onMessageOccurred(message);
					} else if (message.equals(CommunityMessage.REGISTER_SUCCEEDED)) {
						mListener.onRegisterSucceeded();
					} else {
						mListener.onMessageOccurred(message);
					}
				}
			}
		};
		mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
		mRequestTask.enableProgressDialog(R.string._Verarbeite_____);
		mRequestTask.register(mRegisterData);
	}

	public void sendConfirmationRequest() {
		// Every message is passed on unchanged; the request goes to the address in mEmailData from
		// the last login, autoLogin or valid registration check.
		mMessageListener = new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (mListener != null) {
					mListener.onMessageOccurred(message);
				}
			}
		};
		mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
		mRequestTask.enableProgressDialog(R.string._Verarbeite_____);
		mRequestTask.requestConfirmation(mEmailData);
	}

	public void changePassword(Bundle passwordChange) {
        String oldPassword = passwordChange.getString("oldPassword");
        String password = passwordChange.getString("password");
        String passwordRepeated = passwordChange.getString("passwordRepeated");
		// Same order as resetPassword with the old password also required, and it reuses the
		// REGISTER_ messages for the length and mismatch cases.
		if (oldPassword.length() == 0 || password.length() == 0 || passwordRepeated.length() == 0) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.CHANGE_PASSWORD_DATA_MISSING);
		} else if (password.length() < 8) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORD_TOO_SHORT);
		} else if (!password.equals(passwordRepeated)) {
			if (mListener != null)
				mListener.onMessageOccurred(CommunityMessage.REGISTER_PASSWORDS_NOT_EQUAL);
		} else {
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					if (mListener != null) {
						if (message.equals(CommunityMessage.CHANGE_PASSWORD_SUCCESS)) {
							mListener.onPasswordChanged();
						}
						mListener.onMessageOccurred(message);
					}
				}
			};
			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string._Wird_gespeichert____);
			mRequestTask.changePassword(passwordChange);
		}
	}

	public void subscribeNewsletter(boolean subState) {
		// A request starts only when the wanted state differs from the cached user, so this needs
		// a loaded user; success stays silent, while any other message asks the host to refresh
		// the newsletter state and shows the message.
		if (UserData.getUser().getSubscribesNewsletter() != subState) {
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					if (!message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS)) {
						if (mListener != null) {
							mListener.onUpdateNewsletterRequest();
							mListener.onMessageOccurred(message);
						}
					}
				}
			};
			mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string._Wird_gespeichert____);
			mRequestTask.subscribeNewsletter(subState);
		}
	}

	public void saveProfileData(final EditProfile userProfile) {
		mMessageListener = new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (mListener != null) {
					if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS)) {
						// After a successful update a requested image deletion is chained:
						// deleteProfileImage replaces mMessageListener and mRequestTask, so
						// onUpdateProfileRequest fires only once the deletion succeeds; a failed
						// update shows its message and skips the deletion.
						if (userProfile.imageDeletionRequested()) {
							deleteProfileImage();
						} else {
							mListener.onUpdateProfileRequest();
						}
					} else {
						mListener.onMessageOccurred(message);
					}
				}
			}
		};
		mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
		mRequestTask.enableProgressDialog(R.string._Wird_gespeichert____);
		mRequestTask.updateProfile(userProfile);
	}


	public void deleteProfileImage() {
		mMessageListener = new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (mListener != null) {
					if (message.equals(CommunityMessage.DELETE_PROFILE_IMAGE_SUCCESS)) {
						mListener.onUpdateProfileRequest();
					} else {
						mListener.onMessageOccurred(message);
					}
				}
			}
		};
		mRequestTask = new CommunityRequestTask(mApi, mMessageListener);
		mRequestTask.enableProgressDialog(R.string._Wird_gespeichert____);
		mRequestTask.deleteProfileImage();
	}

	/* Helper methods *****************************************************************************/

	private boolean isValidEmail(String email) {
		return (email.length() != 0)
				&& email.contains("@")
				&& email.contains(".")
				&& (email.lastIndexOf(".") > email.lastIndexOf("@") + 1)
				&& (email.lastIndexOf(".") < email.length() - 2);
	}

}
