/*
 * Shows the forecast for one day: label, date, location, maximum and minimum temperature, and one
 * list row per period of the day. The day and location must be set through the setters before the
 * view is created. Each period becomes a ListButton holding its label and time of day, forecast
 * text and image.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.Weather;
import de.mirorix.views.ListButton;

public class WeatherDayFragment extends SherlockFragment {

    /**
     * Not saved in a bundle, so it stays null when the system recreates the fragment.
     */
    private Weather.DayDescription mWeatherDay;
    private String mLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather_day, container, false);

        // Without a weather day (e.g. after the system recreates the fragment) the layout stays empty.
        if (mWeatherDay == null) {
            return view;
        }

        /* find views */
        TextView label = (TextView) view.findViewById(R.id.weather_label);
        label.setText(mWeatherDay.getLabel());

        TextView date = (TextView) view.findViewById(R.id.weather_date);
        date.setText(mWeatherDay.getDateString());

        TextView location = (TextView) view.findViewById(R.id.weather_location);
        location.setText(mLocation);

        TextView max = (TextView) view.findViewById(R.id.weather_max_temperature);
        max.setText(mWeatherDay.getMaxTemperature());

        TextView min = (TextView) view.findViewById(R.id.weather_min_temperature);
        min.setText(mWeatherDay.getMinTemperature());

        LinearLayout periodLayout = (LinearLayout) view.findViewById(R.id.weather_period_layout);
        // One row is added per period in the order that getPeriods returns them; an empty
        // collection leaves the layout empty.
        for (Weather.PeriodDescription period : mWeatherDay.getPeriods()) {
            View periodView = createPeriodItem(getActivity(), period);
            periodLayout.addView(periodView);
        }

        return view;
    }

    /**
     * Must be called before onCreateView to appear in the view; a later call is not shown until
     * the view is created again.
     */
    public void setLocationString(String locationString) {
        this.mLocation = locationString;
    }

    public void setWeatherDay(Weather.DayDescription day) {
        this.mWeatherDay = day;
    }

    private View createPeriodItem(Context ctx, Weather.PeriodDescription periodDescription) {
        ListButton item = new ListButton(ctx);
        // Label and time of day are joined with a single space.
        item.setText(periodDescription.getLabel() + " " + periodDescription.getTimeOfDayString());
        item.setSubText(periodDescription.getForecast());
        item.setRightImage(periodDescription.getImageId());
        return item;
    }
}
