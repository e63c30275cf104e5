/*
 * Callbacks through which the community fragments hand user actions to their host: login,
 * auto-login, registration, logout, password reset and change, profile edits and newsletter
 * toggles. The interface also carries result callbacks such as onLoginSuccessful,
 * onRegisterSucceeded and onUserDataLoaded. Because it extends the API message listener, one
 * implementer handles both the UI requests and the request messages.
 */
package de.mirorix.community;

import android.os.Bundle;

import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.LoginData;

public interface ICommunityActionListener extends ApiRequestTask.IMessageListener {
	
	void changeTabRequest(String uiState);
	
	void onRegisterDataValid();
	
	void onSaveRegisterBundleRequest(Bundle data);
	
	void onRegisterSucceeded();
	
	void onSaveLoginBundleRequest(LoginData data);
	
	void onLoginSuccessful();
	
	void onLogoutSuccessful();
	
	void onNewPasswordRequest(String mEmail);
	
	void onPasswordChanged();
	
	void onPasswordSuccessfullyReset();
	
	void onResetPasswordRequest(Bundle data);
	
	void onSaveProfileRequest();
	
	void onSendConfirmationRequest();
	
	void onUserDataLoaded();
	
	void onSubscribeNewsletter(boolean subscribe);
	
	void onRegisterRequest(Bundle data);
	
	void onLoginRequest(LoginData mLoginData);
	
	void onRegisterAsNewMemberRequest();
	
	void onLoginForMembersRequest();
	
	void onLogoutRequest();
	
	void onNewPasswordRequest();
	
	void onUpdateProfileRequest();
	
	void onChangePasswordRequest(Bundle passwordBundle);
	
	void onUpdateNewsletterRequest();
	
	void onEditProfileRequest(boolean clearInput);
	
	void onAutoLoginRequest(LoginData data);
	
	void onAutoLoginFailed();

	

}
