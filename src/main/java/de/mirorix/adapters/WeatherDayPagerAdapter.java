/*
 * Supplies one WeatherDayFragment per forecast day to a pager, handing each fragment its day's
 * data and the location text. The page count is read from the Weather only once, in the
 * constructor, so a later change in its day count isn't reflected.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.mirorix.fragments.WeatherDayFragment;
import de.mirorix.objects.Weather;

public class WeatherDayPagerAdapter extends FragmentStatePagerAdapter {

	private int mPageCount;
	private Weather mWeather;
	private String mLocation;

	public WeatherDayPagerAdapter(Context context, FragmentManager fm, Weather mWeather,
			String mLocation) {
		super(fm);
		this.mWeather = mWeather;
		this.mLocation = mLocation;
		mPageCount = this.mWeather.getCountOfDays();
	}

	@Override
	public Fragment getItem(int i) {


		WeatherDayFragment result = new WeatherDayFragment();
		result.setLocationString(mLocation);
		result.setWeatherDay(mWeather.getDay(i));
		return result;
	}

	@Override
	public int getCount() {
		return mPageCount;
	}
}
