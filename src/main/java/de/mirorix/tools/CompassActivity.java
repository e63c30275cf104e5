package de.mirorix.tools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.maps.CompassLayer;
import de.mirorix.utils.ImageLoader;
import de.mirorix.utils.OrientationUtils;

/**
 * Basic class for the compass display. Inflates the compass layout and adds the view of a {@link CompassLayer} to it.
 * The image for the compass background is loaded with the {@link ImageLoader}. The compass layer is enabled in
 * {@link #onResume()} and disabled in {@link #onPause()}.
 */
public class CompassActivity extends ActionBarActivity {

  /**
   * Created in onCreate and held for the activity's lifetime so onResume and onPause toggle the
   * same layer.
   */
  private CompassLayer mCompassLayer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.compass_activity);
    setActionBarTitle(R.string.Kompass);
    ImageView compassBackground = (ImageView) findViewById(R.id.compass_background);
    ImageLoader.setFullscreenImage(this, compassBackground, R.drawable.tools_kompass);

    mCompassLayer = new CompassLayer(this);
    // Fixes the orientation to the one OrientationUtils reports, so rotating the device does not
    // recreate the activity while the compass is shown.
    setRequestedOrientation(OrientationUtils.getScreenOrientation(this));
    View compassLayerView = mCompassLayer.getView();
    // Transparent so the background image loaded above stays visible beneath the compass layer.
    compassLayerView.setBackgroundColor(Color.TRANSPARENT);
    FrameLayout compassLayout = (FrameLayout) findViewById(R.id.compass_layer);
    compassLayout.addView(compassLayerView);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with deactivate in onPause, so the layer only runs while the activity is in the
    // foreground.
    mCompassLayer.activate();
  }

  @Override
  public void onPause() {
    super.onPause();
    mCompassLayer.deactivate();
  }

}
