package de.mirorix.tools;

import de.mirorix.bundles.ImageWithTitle;

import java.util.ArrayList;

/**
 * Interface for the communication between the activity for reporting sign errors and its fragments. Is passed to the
 * fragments on {@link Fragment#onAttach(android.app.Activity)} and is implemented by the activity to propagate the
 * callbacks to it.
 */
public interface IShortcomingsDetectiveActionListener {

  /**
   * Gets called by the first launch fragment when starting the proper reporting.
   */
  public void onStartDetectiveRequest();

  /**
   * Gets called by {@link ShortcomingsDetectiveMainFragment} when the report is ready for sending.
   * 
   * @param reportText The text which shall be set as the report main text in the email.
   * @param pictures A list of images to be sent.
   */
  public void onSendReportRequest(String reportText, ArrayList<ImageWithTitle> pictures);

}
