package de.mirorix.tools;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;

/**
 * This activity is the tool for reporting signs with errors. It is implemented with an activity and some
 * {@link Fragment}s. When the activity is started the first time, the user is presented a first notice about the
 * function of this tool and it is asked if the detective shall be launched. If yes, the true reporting dialog is
 * displayed where the user can enter the errors description as well as add some photos.
 */
public class ShortcomingsDetectiveActivity extends ActionBarActivity implements IShortcomingsDetectiveActionListener {

  /**
   * Request code for the chooser started in onSendReportRequest; onActivityResult matches it to
   * close the activity.
   */
  private static final int REPORT_STATE = 3;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_activity);

    String title = getIntent().getStringExtra("headerText");
    setActionBarTitle(title);

    // On recreation the fragment manager restores the current fragment itself, so a second intro
    // fragment is not added.
    if (savedInstanceState == null) {
      // if activity is opened the first time, show the first part of reporting wizard
      Fragment introFragment;
      Bundle args = new Bundle();

      String assetPath = AssetUtils.getUrl(this, "sign_error_intro.html");
      // A non-null asset path means a custom intro page exists; it takes precedence over the
      // standard intro.
      if (assetPath != null) {
        // custom intro html page exists. display it in a WebView and pass the url to the fragment
        Log.d(getClass(), "opening custom intro for sign error report");
        introFragment = new ShortcomingsDetectiveWebFragment();
        args.putString(ShortcomingsDetectiveWebFragment.URL_KEY, assetPath);
      } else {
        Log.d(getClass(), "opening standard intro for sign error report");
        introFragment = new ShortcomingsDetectiveIntroFragment();
        args.putString("headerText", title);
      }
      introFragment.setArguments(args);
      // Launching the report later also calls setAsFirstFragment, so the main fragment takes the
      // intro's place as the first step.
      setAsFirstFragment(introFragment);
    }
  }

  @Override
  public void onStartDetectiveRequest() {
    // user has agreed with the intro notice. Launch the true reporting part
    setAsFirstFragment(new ShortcomingsDetectiveMainFragment());
  }

  @Override
  public void onSendReportRequest(String reportText, ArrayList<ImageWithTitle> pictures) {
    // called by ShortcomingsDetectiveMainFragment if the sign error report is ready for sending
    Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
    // Lets the receiving mail app read the picture URIs attached below.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    String[] adresses = { getString(R.string.sign_error_email_address) };
    intent.putExtra(android.content.Intent.EXTRA_EMAIL, adresses);
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sign_error_email_subject));
    // The location block is appended after the user's text; it is empty when no location is known.
    intent.putExtra(Intent.EXTRA_TEXT, MyApplication.getAppContext().getResources()
        .getString(R.string.sign_error_email_text) + "\n\n" + reportText + getLocationString());
    intent.setType("message/rfc822");

    // EXTRA_STREAM is only set when at least one picture was chosen; an empty list sends text
    // only.
    if (pictures.size() >= 1) {
      ArrayList<Uri> toSend = new ArrayList<Uri>();
      for (ImageWithTitle image : pictures) {
        String uri = image.getPath();
        toSend.add(Uri.parse(uri));
        Log.d(getClass(), uri);
      }
      intent.putExtra(Intent.EXTRA_STREAM, toSend);
    }

    startActivityForResult(Intent.createChooser(intent, getString(R.string.Nachricht_senden_via)), REPORT_STATE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REPORT_STATE) {
      // Any result for the report request closes the activity, whether or not the mail was sent.
      finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private String getLocationString() {
    Location location;
    // The current location is preferred; the last known location is only a fallback and may also
    // be null.
    if (LocationManagement.CURRENT_LOCATION != null) {
      location = LocationManagement.CURRENT_LOCATION;
    } else {
      location = LocationManagement.instance().getLastKnownLocation();
    }

    // The coordinates appear once as plain text and again in a map link, for example
    // "47.26,11.39".
    return location != null ? "\n\n\n" + getResources().getString(R.string.Koordinaten) + "\n\n"
        + location.getLatitude() + "," + location.getLongitude() + "\n\nhttp://maps.google.com/maps?q="
        + location.getLatitude() + "," + location.getLongitude() + "+(Wegpunkt_1)&z=16&ll=" + location.getLatitude()
        + "," + location.getLongitude() + "&t=h" : "";
  }
}
