/*
 * Builds an email send intent for feedback, addressed to the configured recipient. The subject
 * comes from resources, and the body ends with device information taken from the API user agent.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;

/** Handles navigation links to create a feedback. */
public final class FeedbackUri extends NavigationUri {
  
  /**
   * Constructor.
   */
  public FeedbackUri() {
    super("menu://feedback");
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText, final String uri) {
    final Resources appResources = MyApplication.getAppContext().getResources();
    final String mailRecipient = appResources.getString(R.string.feedback_recipient);
    // The subject resource may be absent. The lookup failure is caught so that the fallback below
    // applies.
    String mailSubject = null;
    try {
      mailSubject = appResources.getString(R.string.feedback_subject);
    } catch (final Resources.NotFoundException e) {
      // No mail subject set
    }
    // When the subject is missing or empty, it becomes the Feedback_fuer_ string followed by the
    // app name.
    if (mailSubject == null || mailSubject.equals("")) {
      mailSubject = MyApplication.getAppContext().getString(R.string.Feedback_fuer_)
          + appResources.getString(R.string.app_name);
    }
    
    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailRecipient });
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
    
    final StringBuilder emailText = new StringBuilder();
    // The body begins with two newlines, so the device details sit below the start of the message.
    emailText.append("\n\n");
    emailText.append("Geräteinformationen:\n");
    
    final OAApiV1 apiV1 = OAApiV1.instance(contextFrom);
    emailText.append(apiV1.getUserAgentHeaderValue()).append("\n");
    
    emailIntent.putExtra(Intent.EXTRA_TEXT, emailText.toString());
    // set the email MIME type
    emailIntent.setType("message/rfc822");
    return emailIntent;
  }
}
