/*
 * Shows a splash image, then opens MainActivity after the delay in the splash_time resource and
 * finishes. The image is the next random splash screen from OAApiV1 when one is available,
 * otherwise a seasonal fallback loaded full screen. Padding aligns the image to the top or the
 * bottom, as AppProperties says.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoader;
import de.mirorix.utils.SeasonalUtils;

public class SplashScreenActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final long splashTime = getResources().getInteger(R.integer.splash_time);
		// With zero delay MainActivity starts at once; the rest of the method still runs, but the
		// posted runnable sees isFinishing() and does not start it a second time.
		if (splashTime == 0) {
			startMainActivity();
		}

		setContentView(R.layout.splash);

		final ImageView splashImageView = (ImageView) findViewById(R.id.splashImageView);
		if (AppProperties.alignSplashBackgroundImageOnTop()) {
			splashImageView.setPadding(0, DimensionUtils.getPaddingForCorrectScaling(this) - 1, 0, 0);
		} else {
			splashImageView.setPadding(0, 0, 0, DimensionUtils.getPaddingForCorrectScaling(this));
		}

		final ImageView splashLogo = (ImageView) findViewById(R.id.splashLogoImageView);
		splashLogo.setVisibility(AppProperties.showSplashOutdooractiveFooter() ? View.VISIBLE : View.GONE);

		final OAApiV1 api = OAApiV1.instance(this);
		// A null drawable means no random splash is available, so the seasonal image is used
		// instead.
		final Drawable randomSplashscreen = api.getNextRandomSplashscreen();

		if (randomSplashscreen != null) {
            splashImageView.setImageDrawable(randomSplashscreen);
        } else {
            ImageLoader.setFullscreenImage(SplashScreenActivity.this, splashImageView, SeasonalUtils.getSplashImageId());
        }

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the start when the splash was already left or finished early.
				if (!isFinishing()) {
					startMainActivity();
				}
			}
		}, splashTime);
	}

	/**
	 * Starts the MainActivity and finishes this Activity.
	 */
	private void startMainActivity() {
		final Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}
}
