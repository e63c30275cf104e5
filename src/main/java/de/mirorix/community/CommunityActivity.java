/*
 * Hosts the community screens: the activity picks a first fragment from a deep link or the stored
 * login state, then acts as the listener that the community fragments call back into. User actions
 * are passed to a headless CommunityBackendFragment that does the API work, and its result
 * callbacks come back here to swap fragments. Stored bundles in mBundles carry registration and
 * login data between steps. Edit mode for the profile is coordinated between UserFragment,
 * EditMyProfileFragment and MyProfileFragment through the private edit-mode helpers.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.view.ActionMode;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoginData;
import de.mirorix.fragments.GeneralTermsFragment;

import java.util.List;

public class CommunityActivity extends ActionBarActivity implements ICommunityActionListener, GeneralTermsFragment.IGeneralTermsAcceptedListener
{
  /**
   * Loads and saves the register, login and user bundles handed to fragments as arguments, so data
   * typed in one step reappears in the next.
   */
  private CommunityBundles mBundles;
  /**
   * Supplies the API key and project id passed to backend requests.
   */
  private ApiSettings mSettings;



  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_activity);
    setActionBarTitle(R.string.Community);

    mBundles = new CommunityBundles(this);
    mSettings = AppProperties.getApiSettings();

    // Fragments survive recreation on their own, so the first fragment is only chosen on a fresh
    // start.
    if (savedInstanceState == null)
    {
      // The backend fragment is added before any screen, because every later callback reaches it
      // through getBackend().
      addFragment(new CommunityBackendFragment());

      CommunityFragment firstFragment = null;
      Uri externalUri = getIntent().getData();
      // An intent with data but without host "community" or a known first path segment leaves
      // firstFragment null, and the activity then finishes.
      if (externalUri != null)
      {
        String host = externalUri.getHost();

        if (host != null && host.equals("community"))
        {
          List<String> params = externalUri.getPathSegments();

          if (params != null && params.size() > 0)
          {
            String param = params.get(0);

            // An activation link reuses auto-login with the stored login bundle.
            if (param.equals("activate"))
            {
              firstFragment = new AutoLoginFragment();
              firstFragment.setArguments(mBundles.loadLoginBundle());
            }
            else if (param.equals("resetpassword"))
            {
              String hashQuery = externalUri.getEncodedQuery();

              firstFragment = new NewPasswordFragment();
              // The encoded query is reduced to the hash value by dropping every "hash=" text,
              // e.g. "hash=ab12" becomes "ab12".
              firstFragment.setArguments(mBundles.createHashBundle(hashQuery.replace("hash=", "")));
            }
          }
        }
      }
      else
      {
        LoginData loginData = mBundles.loadLoginData();

        // Without a link there is always a first fragment: the user screen if user data and sports
        // and qualifications are already loaded, otherwise auto-login if the stored data asks for
        // it, otherwise the intro.
        if (UserData.userDataLoaded() && UserData.sportsAndQualificationsLoaded())
        {
          firstFragment = new UserFragment();
          firstFragment.setArguments(mBundles.createUserBundle());
        }
        else if (loginData.autoLogin())
        {
          firstFragment = new AutoLoginFragment();
          firstFragment.setArguments(mBundles.loadLoginBundle());
        }
        else
        {
          firstFragment = new IntroFragment();
        }
      }

      if (firstFragment != null)
      {
        setAsFirstFragment(firstFragment);
      }
      else
      {
        finish();
      }
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Back is handled on key up only; key down and all other keys pass on unchanged.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      if (event.getAction() == KeyEvent.ACTION_UP)
      {
        UserFragment userFragment = getFragment(UserFragment.class);

        if (userFragment != null && userFragment.isResumed())
        {
          // In edit mode Back leaves edit mode, or asks first when there are unsaved changes, and
          // the event is consumed so the activity stays open.
          if (userFragment.isInEditMode())
          {
            onCancelEditMode();

            return true;
          }
        }
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public ActionMode startActionMode(ActionMode.Callback callback)
  {
    return super.startActionMode(callback);
  }

  @Override
  public void onRegisterAsNewMemberRequest()
  {
    RegisterFragment registerFragment = new RegisterFragment();
    registerFragment.setArguments(mBundles.loadRegisterBundle());

    setFragment(registerFragment);
  }

  @Override
  public void onLoginForMembersRequest()
  {
    LoginFragment loginFragment = new LoginFragment();
    loginFragment.setArguments(mBundles.loadLoginBundle());

    setFragment(loginFragment);
  }

  @Override
  public void onSaveRegisterBundleRequest(Bundle registerData)
  {
    mBundles.saveRegisterBundle(registerData);
  }

  @Override
  public void onRegisterRequest(Bundle registerData)
  {
    // Validation runs in the backend; on success it is expected to come back through
    // onRegisterDataValid.
    getBackend().checkRegisterData(registerData, mSettings.getApiKey(), mSettings.getProjectId());
  }

  @Override
  public void onRegisterDataValid()
  {
    // The terms screen sits between validation and registration: registering starts only from
    // onGeneralTermsAccepted.
    setFragment(new GeneralTermsFragment());
  }

  @Override
  public void onGeneralTermsAccepted()
  {
    getBackend().register();
  }

  @Override
  public void onRegisterSucceeded()
  {
    // A login bundle is built from the register data so the new member can log in without typing
    // it again.
    mBundles.createAndSaveLoginBundleFromRegisterBundle();
    setAsFirstFragment(new WelcomeFragment());
  }

  @Override
  public void onNewPasswordRequest()
  {
    RequestNewPasswordFragment passwordFragment = new RequestNewPasswordFragment();
    passwordFragment.setArguments(mBundles.loadLoginBundle());
    setFragment(passwordFragment);
  }

  @Override
  public void onNewPasswordRequest(String email)
  {
    getBackend().requestNewPassword(email, mSettings.getApiKey());
  }

  @Override
  public void onResetPasswordRequest(Bundle passwordData)
  {
    getBackend().resetPassword(passwordData, mSettings.getApiKey());
  }

  @Override
  public void onPasswordChanged()
  {
    // Runs for both a changed and a reset password; the account form is cleared only while it is
    // on screen.
    mBundles.clearPasswordFromLoginData();

    MyAccountFragment myAccount = getFragment(MyAccountFragment.class);

    if (myAccount != null && myAccount.isResumed())
    {
      myAccount.clearInput();
    }
  }

  @Override
  public void onPasswordSuccessfullyReset()
  {
    // The password is cleared before the login bundle is loaded, so the login form is built from
    // the updated data.
    onPasswordChanged();

    LoginFragment loginFragment = new LoginFragment();
    loginFragment.setArguments(mBundles.loadLoginBundle());

    setFragment(loginFragment);
  }

  @Override
  public void onSaveLoginBundleRequest(LoginData loginData)
  {
    // The data is saved first and then cleared when a user is already logged in.
    mBundles.saveLoginData(loginData);

    if (UserData.userLoggedIn())
    {
      mBundles.clearLoginData();
    }
  }

  @Override
  public void onLoginRequest(LoginData loginData)
  {
    getBackend().login(loginData);
  }

  @Override
  public void onAutoLoginRequest(LoginData loginData)
  {
    getBackend().autoLogin(loginData);
  }

  @Override
  public void onAutoLoginFailed()
  {
    LoginFragment loginFragment = new LoginFragment();
    loginFragment.setArguments(mBundles.loadLoginBundle());

    // The login form replaces the auto-login screen as the first fragment.
    setAsFirstFragment(loginFragment);
  }

  @Override
  public void onLoginSuccessful()
  {
    // When another activity started this one for a result, a successful login just returns
    // RESULT_OK and finishes, without loading user data; otherwise user data is loaded and
    // onUserDataLoaded then shows the user screen.
    if (getCallingActivity() != null)
    {
      setResult(RESULT_OK);
      finish();
    }
    else
    {
      getBackend().loadUserData();
    }
  }

  @Override
  public void onUserDataLoaded()
  {
    UserFragment user = new UserFragment();
    user.setArguments(mBundles.createUserBundle());
    setAsFirstFragment(user);
  }

  @Override
  public void onSendConfirmationRequest()
  {
    getBackend().sendConfirmationRequest();
  }

  @Override
  public void onMessageOccurred(ApiRequestTask.IMessage message)
  {
    // Every backend message is shown as a dialog built from its resource id.
    createAndShowDialog(message.getResourceIdentifier());
  }

  @Override
  public void onChangePasswordRequest(Bundle passwordData)
  {
    getBackend().changePassword(passwordData);
  }

  @Override
  public void onSubscribeNewsletter(boolean value)
  {
    getBackend().subscribeNewsletter(value);
  }

  @Override
  public void onUpdateNewsletterRequest()
  {
    CommunityUser user = UserData.getUser();

    // Without a loaded user there is nothing to show, so the request is ignored.
    if (user != null)
    {
      MyAccountFragment myAccount = getFragment(MyAccountFragment.class);

      if (myAccount != null && myAccount.isResumed())
      {
        myAccount.updateNewsletter(user.getSubscribesNewsletter());
      }
    }
  }

  @Override
  public void changeTabRequest(String tagOfNewTab)
  {
    UserFragment userFragment = getFragment(UserFragment.class);

    if (userFragment != null && userFragment.isResumed())
    {
      // Switching tabs while editing goes through the cancel path so unsaved changes can be
      // confirmed before the tab changes.
      if (userFragment.isInEditMode())
      {
        onCancelEditMode(tagOfNewTab);
      }
      else
      {
        userFragment.selectTabByTag(tagOfNewTab);
      }
    }
  }

  @Override
  public void onEditProfileRequest(boolean reloadData)
  {
    UserFragment userFragment = getFragment(UserFragment.class);

    if (userFragment != null && userFragment.isResumed())
    {
      userFragment.activateEditMode(reloadData);
    }
  }

  @Override
  public void onSaveProfileRequest()
  {
    EditMyProfileFragment editProfile = getFragment(EditMyProfileFragment.class);

    if (editProfile != null && editProfile.isResumed())
    {
      // A null profile from the edit fragment means nothing is sent.
      EditProfile profile = editProfile.getEditProfile();

      if (profile != null)
      {
        getBackend().saveProfileData(profile);
      }
    }
  }

  @Override
  public void onUpdateProfileRequest()
  {
    CommunityUser user = UserData.getUser();

    if (user != null)
    {
      MyProfileFragment myProfile = getFragment(MyProfileFragment.class);

      if (myProfile != null && myProfile.isResumed())
      {
        myProfile.onNewUserProfile(user);
      }
    }

    // Edit mode is ended even when no user or no visible profile fragment was found.
    finishEditModeInUserFragment(MyProfileFragment.class.getName());
  }

  @Override
  public void onLogoutRequest()
  {
    // The stored password is cleared before the backend logout, whatever its result.
    mBundles.clearPasswordFromLoginData();
    getBackend().logout();
  }

  @Override
  public void onLogoutSuccessful()
  {
    setAsFirstFragment(new IntroFragment());
  }

  private void onCancelEditMode()
  {
    // Leaving edit mode with Back returns to the profile tab.
    onCancelEditMode(MyProfileFragment.class.getName());
  }

  private void onCancelEditMode(final String tagOfNewTab)
  {
    EditMyProfileFragment editProfileFragment = getFragment(EditMyProfileFragment.class);

    if (editProfileFragment != null && editProfileFragment.isResumed())
    {
      EditProfile profile = editProfileFragment.getEditProfile();

      // Without changes edit mode ends at once; with changes a non-cancelable dialog makes the
      // user choose.
      if (!profile.hasChanges(UserData.getUser()))
      {
        finishEditModeInUserFragment(tagOfNewTab);
      }
      else
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Bearbeitung_abbrechen).setMessage(R.string.Aenderungen_verwerfen_).setCancelable(false)
            .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.dismiss();
                finishEditModeInUserFragment(tagOfNewTab);
              }
            }).setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.dismiss();
                // Choosing No keeps editing and passes false so the edit form keeps its input
                // instead of reloading.
                onEditProfileRequest(false);
              }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
  }

  private void finishEditModeInUserFragment(final String tagOfNewTab)
  {
    UserFragment userFragment = getFragment(UserFragment.class);

    if (userFragment != null && userFragment.isResumed())
    {
      // After edit mode ends the profile tab is selected first; for any other target tab
      // changeTabRequest then switches, which now takes its non-edit branch.
      if (userFragment.finishEditMode())
      {
        userFragment.selectTabByTag(MyProfileFragment.class.getName());

        if (tagOfNewTab != MyProfileFragment.class.getName())
        {
          changeTabRequest(tagOfNewTab);
        }
      }
    }
  }

  private CommunityBackendFragment getBackend()
  {
    // Looks up the headless fragment added in onCreate; every backend call goes through it.
    return getFragment(CommunityBackendFragment.class);
  }
}
