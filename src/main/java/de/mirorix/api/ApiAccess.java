/*
 * Base for API clients bound to an Activity: it uses the activity as Context and UI-thread runner,
 * reads ApiSettings from AppProperties once at construction, and sends requests through
 * ApiRequest.loadJson against the subclass's base URL.
 */
package de.mirorix.api;

import android.app.Activity;
import android.content.Context;

import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;

import org.json.JSONObject;

public abstract class ApiAccess {

	private Activity mActivity;
	private ApiSettings mSettings;
	
	protected ApiAccess(Activity activity) {
		mActivity = activity;
		mSettings = AppProperties.getApiSettings();
	}
	
	public Context getContext() {
		return mActivity;
	}
	
	public void runOnUiThread(Runnable action) {
		mActivity.runOnUiThread(action);
	}
	
	public JSONObject loadJson(ApiRequest request) {	
		return request.loadJson(mActivity, getBaseUrl());
	}
	
	protected ApiSettings getSettings() {
		return mSettings;
	}
	
	/**
	 * Prepended to each request path as-is, with no separator added.
	 */
	protected abstract String getBaseUrl();
}
