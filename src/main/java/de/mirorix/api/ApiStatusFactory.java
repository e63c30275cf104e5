/*
 * Builds the JSONObjects that ApiRequest returns in place of a response when a call fails; each
 * holds only a "status" key with a fixed message.
 */
package de.mirorix.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStatusFactory {
	
	public static JSONObject createNoNetworkStatus() {
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("status", "no network available");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonResult; 
	}
	
	public static JSONObject createNoResultStatus() {
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("status", "no result sent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonResult; 
	}

    public static JSONObject createNoValidResultStatus() {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("status", "no valid result sent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }
}
