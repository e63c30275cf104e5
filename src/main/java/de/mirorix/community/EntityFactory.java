/*
 * Builds the JSON request bodies that the community screens send to the server: login, logout,
 * registration, password reset and change, newsletter settings, profile updates, and new
 * conditions and comments. Each static method fills a fresh JSONObject and catches any
 * JSONException by printing its stack trace. It then returns whatever was filled so far, so
 * callers never get null. Credentials and the session token are read from UserData at call time,
 * and the project id for the nested meta.system.createdIn object comes from the caller or from
 * AppProperties. The password bodies read the Bundle keys that MyAccountFragment defines, so those
 * keys and these lookups must stay in step.
 */
package de.mirorix.community;

import android.os.Bundle;

import de.mirorix.application.AppProperties;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityFactory {
	
	/**
	 * Returns a fixed object whose only entry is status set to success.
	 */
	public static JSONObject createNewsletterSucceeded() {
		JSONObject noNetwork = new JSONObject();
		try {
			noNetwork.put("status", "success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return noNetwork;
	}
	
	/**
	 * The email goes under the username key, and the secret from UserData is sent next to the
	 * credentials.
	 */
	public static JSONObject createLoginOptions(String email, String password) {
		JSONObject loginOptions = new JSONObject();
		try {
			loginOptions.put("username", email);
			loginOptions.put("password", password);
			loginOptions.put("secret", UserData.getSecret());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginOptions;
	}
	
	/**
	 * The body holds only the session token that UserData has at the moment of the call.
	 */
	public static JSONObject createLogoutOptions() {
		JSONObject logoutOptions = new JSONObject();
		try {
			logoutOptions.put("token", UserData.getToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return logoutOptions;
	}
	
	public static JSONObject createResetPasswordOptions(String username, String apiKey) {
		JSONObject resetOptions = new JSONObject();
		try {
			resetOptions.put("username", username);
			resetOptions.put("mobileAppCommand", String.format("%s://community/resetpassword", apiKey));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resetOptions;
	}
	
	/**
	 * Nests three objects. configuration has the terms always accepted and both newsletter flags
	 * set from subscribe. auth has the email as username, the password and the UserData secret.
	 * meta.system.createdIn carries projectId. The activation command follows the same scheme
	 * pattern as password reset but ends in community/activate.
	 */
	public static JSONObject createRegisterOptions(String firstname, String lastname, String email, String password, 
			boolean subscribe, String apiKey, String projectId){
		JSONObject registerOptions = new JSONObject();
		JSONObject auth = new JSONObject();
		JSONObject configuration = new JSONObject();
		JSONObject meta = new JSONObject();
		JSONObject system = new JSONObject();		
		
		try {
			registerOptions.put("forename", firstname);
			registerOptions.put("lastname", lastname);
			registerOptions.put("email", email);
			
			configuration.put("acceptGTC", true);
			configuration.put("oaNewsletterCommon", subscribe);
			configuration.put("oaNewsletterSpecial", subscribe);
			registerOptions.put("configuration", configuration);
			
			auth.put("username", email);
			auth.put("password", password);
			auth.put("secret", UserData.getSecret());
			registerOptions.put("auth", auth);
			
			system.put("createdIn", projectId);
			meta.put("system", system);
			registerOptions.put("meta", meta);
			
			registerOptions.put("mobileAppCommand", String.format("%s://community/activate", apiKey));
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return registerOptions;		
	}
	
	/**
	 * The email is sent under the username key, matching the login body.
	 */
	public static JSONObject createEmailOptions(String email) {
		JSONObject emailOptions = new JSONObject();
		try {
			emailOptions.put("username", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emailOptions;
	}
	
	/**
	 * Reads the three password entries by MyAccountFragment's keys. A missing key yields null from
	 * Bundle.get, and JSONObject.put with a null value leaves that key out of the body.
	 */
	public static JSONObject createChangePasswordOptions(Bundle passwordData) {
		JSONObject passwordOptions = new JSONObject();
		try {			
			passwordOptions.put("oldPassword", passwordData.get(MyAccountFragment.OLD_PASSWORD_KEY));
			passwordOptions.put("newPassword", passwordData.get(MyAccountFragment.PASSWORD_KEY));
			passwordOptions.put("newPasswordRetyped", passwordData.get(MyAccountFragment.PASSWORD_REPEATED_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return passwordOptions;
	}
	
	/**
	 * Same body as the change-password one, but without oldPassword.
	 */
	public static JSONObject createNewPasswordOptions(Bundle passwordData) {
		JSONObject passwordOptions = new JSONObject();
		try {			
			passwordOptions.put("newPassword", passwordData.get(MyAccountFragment.PASSWORD_KEY));
			passwordOptions.put("newPasswordRetyped", passwordData.get(MyAccountFragment.PASSWORD_REPEATED_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return passwordOptions;
	}
	
	/**
	 * Both newsletter flags always take the same value and are wrapped under configuration, as in
	 * registration.
	 */
	public static JSONObject createSubscribeNewsletterOptions(boolean subscribe) {
		JSONObject newProfile = new JSONObject();
		JSONObject newsletterOptions = new JSONObject();
		try {			
			newsletterOptions.put("oaNewsletterCommon", subscribe);
			newsletterOptions.put("oaNewsletterSpecial", subscribe);
			newProfile.put("configuration", newsletterOptions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newProfile;
	}
	
	/**
	 * Name and about-me text are always included. The profile image is encoded as base64 JPEG from
	 * its path only when a path is set. The sport and qualification id lists are added only when
	 * they differ from the logged-in user held by UserData, so unchanged lists are not resent.
	 */
	public static JSONObject createUpdateProfileOptions(EditProfile profile) {
		JSONObject newProfile = new JSONObject();
		try {			
			newProfile.put("forename", profile.getForename());
			newProfile.put("lastname", profile.getLastname());
			newProfile.put("aboutMe", profile.getAboutMe());
			if (profile.hasImagePath()) {
				JSONObject image = new JSONObject();
				image.put("title", "Profile");
				image.put("mimeType", "image/jpeg");
				image.put("data", ImageUtils.getBase64EncodedJpegString(profile.getImagePath()));
				newProfile.put("profileImage", image);				
			}
			if (profile.hasActivityChanges(UserData.getUser())) {
				newProfile.put("favouredSports", new JSONArray(profile.getActivityIds()));
			}
			if (profile.hasQualificationChanges(UserData.getUser())) {
				newProfile.put("outdoorQualifications", new JSONArray(profile.getQualificationIds()));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		return newProfile;
	}
	
	/**
	 * Title and geometry are always sent; each optional field is added only when its matching
	 * has-check passes.
	 */
	public static JSONObject createNewConditionOptions(Condition condition) {
		JSONObject newCondition = new JSONObject();
		try {			
			newCondition.put("title", condition.getTitle());
			newCondition.put("geometry", condition.getLocation().getGeometry());
			if (condition.hasLongText()) {
				newCondition.put("longText", condition.getLongText());
			}
			if (condition.hasRiskDescription()) {
				newCondition.put("riskDescription", condition.getRiskDescription());
			}
			if (condition.hasWeatherDescription()) {
				newCondition.put("weatherDescription", condition.getWeatherDescription());
			}
			if (condition.hasRelatedObject()) {
				JSONArray oois = new JSONArray();
				// relatedOOI is sent as an array that holds the single related id.
				oois.put(condition.getRelatedObjectId());
				newCondition.put("relatedOOI", oois);
			}
			if (condition.hasDate()) {
				newCondition.put("dayOfInspection", DateParser.fromMillis(condition.getDate()));
			}
			// The meta block is added only for a non-null, non-empty project id.
			String projectId = AppProperties.getApiSettings().getProjectId(); 
			if ((projectId != null) && (!projectId.equals(""))){			
				JSONObject system = new JSONObject();
				system.put("createdIn", projectId);
				JSONObject meta = new JSONObject();
				meta.put("system", system);
				newCondition.put("meta", meta);
			}
			if (condition.hasImages()) {
				JSONObject images = new JSONObject();
				JSONArray imageArray = new JSONArray();
				for (int i = 0; i < condition.getImageCount(); i++) {
					ImageWithTitle conditionImage = condition.getImage(i);
					String imageString = conditionImage.getBase64EncodedImage();
					// Images whose base64 string is null or empty are skipped. The array can
					// therefore end up shorter than getImageCount, or even empty, while the images
					// wrapper is still added.
					if (imageString != null && !imageString.equals("")) {
						JSONObject image = new JSONObject();
						image.put("mimeType", "image/jpeg");
						image.put("data", imageString);
						image.put("title", conditionImage.getTitle());
						imageArray.put(image);
					}
				}				
				images.put("image", imageArray);
				newCondition.put("images", images);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		return newCondition;
	}
	
	/**
	 * Mirrors the condition body with comment fields. Here relatedData is a single id rather than
	 * an array, and images are added without the empty-string check that conditions use.
	 */
	public static JSONObject createNewCommentOptions(Comment comment) {
		JSONObject newComment = new JSONObject();
		try {			
			if (comment.hasDescription()) {
				newComment.put("description", comment.getDescription());
			}
			if (comment.hasRelatedObject()) {
				newComment.put("relatedData", comment.getRelatedObjectId());
			}
			if (comment.hasNumberOfStars()) {
				newComment.put("assessment", comment.getNumberOfStars());
			}
			if (comment.hasDate()) {
				newComment.put("dayOfExperience", DateParser.fromMillis(comment.getDate()));
			}
			String projectId = AppProperties.getApiSettings().getProjectId(); 
			if ((projectId != null) && (!projectId.equals(""))){			
				JSONObject system = new JSONObject();
				system.put("createdIn", projectId);
				JSONObject meta = new JSONObject();
				meta.put("system", system);
				newComment.put("meta", meta);
			}
			if (comment.hasImages()) {
				JSONObject images = new JSONObject();
				JSONArray imageArray = new JSONArray();
				for (int i = 0; i < comment.getImageCount(); i++) {
					ImageWithTitle commentImage = comment.getImage(i);
					JSONObject image = new JSONObject();
					image.put("mimeType", "image/jpeg");
					image.put("data", commentImage.getBase64EncodedImage());
					image.put("title", commentImage.getTitle());
					imageArray.put(image);
				}
				images.put("image", imageArray);
				newComment.put("images", images);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		return newComment;
	}
}
