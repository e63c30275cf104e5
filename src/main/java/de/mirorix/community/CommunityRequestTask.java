/*
 * Sends community account, profile, condition and comment requests through the inherited request
 * machinery and turns each JSON reply into a CommunityMessage for the message listener. Each
 * public action first sets a response listener and then calls run with a request built from
 * CommunityApi and EntityFactory, and doInBackground loads the JSON for that request. The listener
 * reads the reply's "status" field and maps it through CommunityMessage.getByStatus, using a
 * context and a default chosen for that action. Only for the matching success message does it
 * update UserData or OAApiV1 storage, and then it notifies.
 */
package de.mirorix.community;

import android.os.Bundle;

import com.google.gson.Gson;

import de.mirorix.api.ApiRequest;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.api.ApiStatusFactory;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.NetworkUtils;

import org.json.JSONObject;

public class CommunityRequestTask extends ApiRequestTask<JSONObject> {

	/**
	 * Kept so the instance methods that build user- or token-specific request paths can be called;
	 * the static request constants need no instance.
	 */
	private CommunityApi mApi;

	public CommunityRequestTask(CommunityApi api) {
		this(api, null);
	}

	public CommunityRequestTask(CommunityApi api, IMessageListener listener) {
		super(api, listener);
		mApi = api;
	}

	public void login(String email, String password) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// optString yields "" when the reply has no status, and "" in the login context
				// matches LOGIN_SUCCEEDED. So a reply without a status counts as a successful
				// login and its JSON is stored as the user, while any unknown non-empty status
				// falls back to LOGIN_FAILED.
				CommunityMessage m = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_LOGIN, result.optString("status"), CommunityMessage.LOGIN_FAILED);
				if (m == CommunityMessage.LOGIN_SUCCEEDED)
					UserData.setUser(result);
				notifyListener(m);
			}
		});

		run(ApiRequest.createPost(CommunityApi.LOGIN_REQUEST, EntityFactory.createLoginOptions(email, password)));
	}

	public void logout() {
		// No response listener is set and the local user is cleared before the request is sent, so
		// the session ends locally whatever the server replies.
		setResponseListener(null);
		UserData.clearUser();
		run(ApiRequest.createPost(CommunityApi.LOGOUT_REQUEST, EntityFactory.createLogoutOptions()));
	}

	public void loadUserData() {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				UserData.setUserDetails(result);
				// A null message only signals that the profile details have been stored.
				notifyListener(null);
			}
		});

		run(ApiRequest.createGet(mApi.createProfileRequest()));
	}

	public void loadFavouredSportsTree() {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				Gson g = new Gson();
				// The JSONObject is turned back into text so Gson can parse it into a Property
				// tree, the kind of catalogue CommunityUser resolves sport ids against.
				Property sports = g.fromJson(result.toString(), Property.class);

				UserData.setFavouredSports(sports);
				notifyListener(null);
			}
		});

		run(ApiRequest.createGet(mApi.createFavouredSportsRequest()));
	}

	public void loadOutdoorQualificationsTree() {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				Gson g = new Gson();
				// Same conversion as for sports; the tree becomes UserData's outdoor-qualification
				// catalogue.
				Property qualifications = g.fromJson(result.toString(), Property.class);

				UserData.setOutdoorQualifications(qualifications);
				notifyListener(null);
			}
		});

		run(ApiRequest.createGet(mApi.createOutdoorQualificationsRequest()));
	}

	public void requestNewPassword(String email, String apiKey) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// Unmatched statuses fall back to RESET_FAILED. A missing status gives "", which
				// matches RESET_NO_EMAIL because that entry is declared first.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_RESET_PASSWORD, result.optString("status"), CommunityMessage.RESET_FAILED);

				notifyListener(message);
			}
		});

		run(ApiRequest.createPost(CommunityApi.RESET_PASSWORD_REQUEST, EntityFactory.createResetPasswordOptions(email, apiKey)));
	}

	public void resetPassword(String hash, Bundle passwordData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// Replies are mapped in the change-password context, so for example "success"
				// yields CHANGE_PASSWORD_SUCCESS and anything unmatched yields
				// CHANGE_PASSWORD_FAILED.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_CHANGE_PASSWORD, result.optString("status"), CommunityMessage.CHANGE_PASSWORD_FAILED);

				notifyListener(message);
			}
		});
		run(ApiRequest.createPost(mApi.createChangePasswordHashRequest(hash), EntityFactory.createNewPasswordOptions(passwordData)));
	}

	public void register(JSONObject registerData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// The default is REGISTER_SUCCEEDED, so only the listed register or network
				// statuses report an error; an empty or unknown status counts as registered.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_REGISTER, result.optString("status"), CommunityMessage.REGISTER_SUCCEEDED);

				notifyListener(message);
			}
		});

		run(ApiRequest.createPost(CommunityApi.REGISTER_REQUEST, registerData));
	}

	public void requestConfirmation(JSONObject emailData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// As with registering, any unmatched status is reported as ACTIVATION_SUCCEEDED.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_ACTIVATION, result.optString("status"), CommunityMessage.ACTIVATION_SUCCEEDED);

				notifyListener(message);
			}
		});

		run(ApiRequest.createPost(CommunityApi.ACTIVATION_REQUEST, emailData));
	}

	public void changePassword(Bundle passwordData) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_CHANGE_PASSWORD, result.optString("status"), CommunityMessage.CHANGE_PASSWORD_FAILED);

				notifyListener(message);
			}
		});

		run(ApiRequest.createPost(mApi.createChangePasswordTokenRequest(), EntityFactory.createChangePasswordOptions(passwordData)));
	}

	public void subscribeNewsletter(final boolean subscribe) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_UPDATE_PROFILE, result.optString("status"), CommunityMessage.UPDATE_PROFILE_SUCCESS);
				// Unknown statuses default to UPDATE_PROFILE_SUCCESS, and only that exact message
				// stores the reply as the new user details; "failed" skips the store.
				if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS))
					UserData.setUserDetails(result);
				notifyListener(message);
			}
		});

		run(ApiRequest.createPut(mApi.createProfileRequest(), EntityFactory.createSubscribeNewsletterOptions(subscribe)));
	}

	public void updateProfile(EditProfile profile) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// Same mapping and store rule as subscribeNewsletter.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_UPDATE_PROFILE, result.optString("status"), CommunityMessage.UPDATE_PROFILE_SUCCESS);
				if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS))
					UserData.setUserDetails(result);
				notifyListener(message);
			}
		});

		run(ApiRequest.createPut(mApi.createProfileRequest(), EntityFactory.createUpdateProfileOptions(profile)));
	}

	public void deleteProfileImage() {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// "no result sent" in this context first matches DELETE_PROFILE_IMAGE_SUCCESS,
				// which is declared before NO_NETWORK_RESULT. That message is not
				// UPDATE_PROFILE_SUCCESS, so the user details are then left untouched.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_UPDATE_PROFILE, result.optString("status"), CommunityMessage.UPDATE_PROFILE_SUCCESS);
				if (message.equals(CommunityMessage.UPDATE_PROFILE_SUCCESS))
					UserData.setUserDetails(result);
				notifyListener(message);
			}
		});

		run(ApiRequest.createDelete(mApi.createDeleteProfileImageRequest()));
	}

	public void sendCondition(final Condition condition) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// An empty status matches CONDITION_SUCCESS. Only on success is the related
				// object's stored detailed data removed through OAApiV1, and only if the condition
				// has a related object.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_NEW_CONDITION, result.optString("status"), CommunityMessage.CONDITION_FAILED);
				if (message.equals(CommunityMessage.CONDITION_SUCCESS)) {
					if (condition.hasRelatedObject())
						OAApiV1.instance(MyApplication.getAppContext()).removeDetailedGsonFromInternalStorage(condition.getRelatedObjectId());
				}
				notifyListener(message);
			}
		});

		run(ApiRequest.createPut(mApi.createConditionCreateWithTokenRequest(), EntityFactory.createNewConditionOptions(condition)));
	}

	public void deleteCondition(final String conditionId) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_DELETE_CONDITION, result.optString("status"), CommunityMessage.CONDITION_DELETION_FAILED);
				// For enum constants == is equivalent to equals. The condition is removed from
				// OAApiV1's store only after the reply maps to deletion success.
				if (message == CommunityMessage.CONDITION_DELETION_SUCCESS)
					OAApiV1.instance(MyApplication.getAppContext()).removeCondition(conditionId);
				notifyListener(message);
			}
		});

		run(ApiRequest.createDelete(mApi.createConditionDeleteWithTokenRequest(conditionId)));
	}

	public void sendComment(final Comment comment) {
		setResponseListener(new IResponseListener<JSONObject>() {
			@Override
			public void onResponseReceived(JSONObject result) {
				// COMMENT_SUCCESS and COMMENT_MISSING_DATA both carry an empty status, and the
				// first one declared wins, so a reply without a status counts as success.
				CommunityMessage message = CommunityMessage.getByStatus(CommunityMessage.CONTEXT_NEW_COMMENT, result.optString("status"), CommunityMessage.COMMENT_FAILED);
				if (message.equals(CommunityMessage.COMMENT_SUCCESS)) {
					if (comment.hasRelatedObject())
						OAApiV1.instance(MyApplication.getAppContext()).removeDetailedGsonFromInternalStorage(comment.getRelatedObjectId());
					if (comment.hasCategory())
						OAApiV1.instance(MyApplication.getAppContext()).updateCategoryOids(comment.getCategoryId(), TreeType.TOUR, true, null, "");
				}
				notifyListener(message);
			}
		});

		// The related object id goes to the request builder, and the whole comment goes into the
		// body through EntityFactory.
		run(ApiRequest.createPut(mApi.createCommentCreateWithUserAndTokenRequest(comment.getRelatedObjectId()), EntityFactory.createNewCommentOptions(comment)));
	}

	@Override
	protected JSONObject doInBackground(ApiRequest... params) {
		JSONObject result;

		if (NetworkUtils.isNetworkAvailable())
			result = getApi().loadJson(params[0]);
		else
			result = ApiStatusFactory.createNoNetworkStatus();

		return result;
	}
}
