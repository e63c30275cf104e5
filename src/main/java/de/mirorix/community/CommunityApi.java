/*
 * Builds the request paths for the community API and gives CommunityApi's base URL. The public
 * constants are fixed paths; each private template is filled with String.format from the current
 * user id and token in UserData, the language from the settings, or a given id. Values are read at
 * the time of each call, so a path carries whatever login state exists then.
 */
package de.mirorix.community;

import android.app.Activity;

import de.mirorix.api.ApiAccess;
import de.mirorix.application.MyApplication;

public class CommunityApi extends ApiAccess
{
  /**
   * These fixed paths carry no parameters, unlike the private templates below.
   */
  public static String REGISTER_REQUEST = "community/register";
  public static String ACTIVATION_REQUEST = "community/resendactivationemail";
  public static String LOGIN_REQUEST = "community/login";
  public static String LOGOUT_REQUEST = "community/logout";
  public static String RESET_PASSWORD_REQUEST = "community/resetpasswordmail";

  private static String CHANGE_PASSWORD_HASH_REQUEST = "community/changepassword?hash=%s";
  /**
   * %d takes the numeric user id and %s the token, so an id of 42 and token "t" give
   * "user/42/changepassword?token=t".
   */
  private static String CHANGE_PASSWORD_TOKEN_REQUEST = "user/%d/changepassword?token=%s";
  private static String USER_PROFILE_REQUEST = "user/%d?token=%s";
  private static String DELETE_PROFILE_IMAGE_REQUEST = "user/%d/profileimage?token=%s";
  private static String FAVOURED_SPORTS_REQUEST = "platform/data/favouredSports?lang=%s";
  private static String OUTDOOR_QUALIFICATIONS_REQUEST = "platform/data/outdoorQualifications?lang=%s";
  private static String CONDITION_CREATE_WITH_TOKEN_REQUEST = "condition?token=%s&lang=%s";
  private static String CONDITION_DELETE_WITH_TOKEN_REQUEST = "condition/%s?token=%s";
  private static String COMMENT_CREATE_WITH_USER_AND_TOKEN_REQUEST = "user/%d/community/%s/comment?token=%s&lang=%s";

  /**
   * Read once when the class is initialized and then returned by getBaseUrl for every request.
   */
  private static final String COMMUNITY_URL = MyApplication.getSecureApiHostUrl();

  public CommunityApi(Activity activity)
  {
    super(activity);
  }

  public String createChangePasswordHashRequest(String hash)
  {
    // The hash is inserted as given, e.g. "ab12" gives "community/changepassword?hash=ab12".
    return String.format(CHANGE_PASSWORD_HASH_REQUEST, hash);
  }

  public String createChangePasswordTokenRequest()
  {
    return String.format(CHANGE_PASSWORD_TOKEN_REQUEST, UserData.getUserId(), UserData.getToken());
  }

  public String createProfileRequest()
  {
    return String.format(USER_PROFILE_REQUEST, UserData.getUserId(), UserData.getToken());
  }

  public String createDeleteProfileImageRequest()
  {
    return String.format(DELETE_PROFILE_IMAGE_REQUEST, UserData.getUserId(), UserData.getToken());
  }

  public String createFavouredSportsRequest()
  {
    return String.format(FAVOURED_SPORTS_REQUEST, getSettings().getLanguage());
  }

  public String createOutdoorQualificationsRequest()
  {
    return String.format(OUTDOOR_QUALIFICATIONS_REQUEST, getSettings().getLanguage());
  }

  public String createConditionCreateWithTokenRequest()
  {
    return String.format(CONDITION_CREATE_WITH_TOKEN_REQUEST, UserData.getToken(), getSettings().getLanguage());
  }

  public String createConditionDeleteWithTokenRequest(String id)
  {
    // The id becomes a path segment and the current token is appended as a query parameter.
    return String.format(CONDITION_DELETE_WITH_TOKEN_REQUEST, id, UserData.getToken());
  }

  public String createCommentCreateWithUserAndTokenRequest(String objectId)
  {
    // Fills four slots in order: user id, object id, token and language.
    return String.format(COMMENT_CREATE_WITH_USER_AND_TOKEN_REQUEST, UserData.getUserId(), objectId, UserData.getToken(),
        getSettings().getLanguage());
  }

  @Override
  protected String getBaseUrl()
  {
    return COMMUNITY_URL;
  }
}
