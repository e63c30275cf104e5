/*
 * Shows the weather for one object as swipeable day pages with an indicator. The object is named
 * by the OBJECT_ID intent extra. onCreate gets the Weather from OAApiV1, wraps it in a
 * WeatherDayPagerAdapter, and then binds the indicator to the pager.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import de.mirorix.adapters.WeatherDayPagerAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Weather;
import de.mirorix.views.SimpleViewPagerIndicator;

public class WeatherDetailsActivity extends ActionBarActivity {

	public static final String KEY_OBJECT_ID = "OBJECT_ID";
	
	private ViewPager mPager;
	private SimpleViewPagerIndicator mIndicator;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_grid_fragment);
        setActionBarTitle(R.string.Wetter);

        mPager = (ViewPager)findViewById(R.id.navigation_grid_fragment_viewpager);

        mIndicator = (SimpleViewPagerIndicator)findViewById(R.id.navigation_grid_fragment_viewpager_indicator);

        String objectId = getIntent().getStringExtra(KEY_OBJECT_ID);
        // The Weather is returned directly by this call, so it is available before the pager is
        // built; a missing extra passes null as the id.
        Weather weather = OAApiV1.instance(this).getWeather(objectId);
        WeatherDayPagerAdapter adapter = new WeatherDayPagerAdapter(MyApplication.getAppContext()
        		, getSupportFragmentManager(), weather, "Ort");
        mPager.setAdapter(adapter);

        // Bind the indicator to the pager
        mIndicator.setViewPager(mPager);
        // Runs after the adapter is set and the indicator is bound, so the refresh sees the
        // pager's pages.
        mIndicator.notifyDataSetChanged();
    }
}
