/*
 * Shows the first wizard step as an asset page in a ConfirmWebView, with the page location taken
 * from the fragment arguments under URL_KEY. Tapping the view asks the hosting activity, cast to
 * IShortcomingsDetectiveActionListener, to start the report step.
 */
package de.mirorix.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.AssetLoaderTask;
import de.mirorix.views.ConfirmWebView;

/**
 * Shows a custom intro page in a web view on the first step of the sign error report wizard.
 */
public class ShortcomingsDetectiveWebFragment extends SherlockFragment {

  /**
   * Argument key ShortcomingsDetectiveActivity uses to pass the intro page url.
   */
  public static final String URL_KEY = "shortcomings_url";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.shortcomings_webview_fragment, container, false);
    final ConfirmWebView webView = (ConfirmWebView) view.findViewById(R.id.shortcomings_webview);

    // The arguments must be set before display or this throws.
    String url = getArguments().getString(URL_KEY);
    // Without a url the view stays empty but still forwards taps.
    if (url != null) {
      new AssetLoaderTask(getActivity()).load(url, webView);
    }

    webView.setOnClickListener(new View.OnClickListener() {

      // The cast fails with ClassCastException if the host lacks the listener.
      @Override
      public void onClick(View v) {
        ((IShortcomingsDetectiveActionListener) getActivity()).onStartDetectiveRequest();
      }
    });

    return view;
  }

}
