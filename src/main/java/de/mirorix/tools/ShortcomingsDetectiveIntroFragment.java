package de.mirorix.tools;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.AssetUtils;

/**
 * This fragment displays the first part of the sign error reporting wizard. It shows the title passed in its arguments
 * and an optional intro image from the assets. The next button launches the report part by triggering the activities
 * implementation of {@link IShortcomingsDetectiveActionListener#onStartDetectiveRequest()}.
 */
public class ShortcomingsDetectiveIntroFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching; the fragment manager adds the view to the container.
    View view = inflater.inflate(R.layout.shortcomings_detective_first, container, false);

    TextView titleTextView = (TextView) view.findViewById(R.id.shortcomings_detective_first_title);
    // The header text is only present when the activity chose the standard intro; without
    // arguments the title stays as in the layout.
    if (getArguments() != null) {
      String title = getArguments().getString("headerText");
      titleTextView.setText(title);
    }

    Button nextButton = (Button) view.findViewById(R.id.shortcomings_detective_next_button);
    nextButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((IShortcomingsDetectiveActionListener) getActivity()).onStartDetectiveRequest();
      }
    });

    // load intro image from the assets if it exists
    ImageView image = (ImageView) view.findViewById(R.id.shortcomings_detective_first_image);
    String imageUrl = AssetUtils.getImageUrl(getActivity(), "SignErrorReportIntroHeader.png");
    // A null URL means the asset is absent, so the image view keeps its layout default.
    if (imageUrl != null) {
      Drawable drawable = AssetUtils.createDrawable(getActivity(), imageUrl);
      image.setImageDrawable(drawable);
    }

    return view;
  }
}
