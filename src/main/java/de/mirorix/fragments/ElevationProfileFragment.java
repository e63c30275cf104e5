package de.mirorix.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElevationProfileFragment extends SherlockFragment {

    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative, so a track lying
     * wholly below zero still gets a maximum just above zero.
     */
    private double mMaxAltitude = Double.MIN_VALUE;
    private double mLength;
    private List<Double> mAltitudeValues;
    private List<Double> mCalculatedXValues;
    private List<Double> mMarkerAltitudeValues;
    private List<Double> mMarkerXValues;
    private Map<Integer, String> mMarkerTitles;
    private boolean mUseBigMarkers;
    private XYPlot mPlot;

    /**
     * Creates a new ElevationProfileFragment and delivers given arguments to it.
     *
     * @param geometry String containing geometry string of track as space separated "lon,lat[,alt]" tuples.
     * @param length   Length of given track.
     * @param markers  Locations of markers which will be drawn into the profile. May have a title attached as
     *                 "extras"-bundle.
     * @return Newly created ElevationProfileFragment instance
     */
    public static ElevationProfileFragment newInstance(String geometry, double length, ArrayList<Location> markers) {
        String[] values = geometry.split(" ");
        ArrayList<Location> locations = new ArrayList<Location>();
        for (int i = 0; i < values.length; i++) {
            String[] value = values[i].split(",");
            Location location = new Location("ElevationProfileFragment");
            location.setLongitude(Double.parseDouble(value[0]));
            location.setLatitude(Double.parseDouble(value[1]));
            // Altitude is optional per tuple; a missing or blank third field gives 0 rather than
            // leaving the altitude unset.
            if (value.length > 2 && value[2] != null && !value[2].trim().equals(""))
                location.setAltitude(Double.parseDouble(value[2]));
            else
                location.setAltitude(0);

            locations.add(location);
        }
        return newInstance(locations, length, markers);
    }

    private static ElevationProfileFragment newInstance(ArrayList<Location> locations, double length, ArrayList<Location> markers) {
        ElevationProfileFragment f = new ElevationProfileFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("locations", locations);
        args.putDouble("length", length);
        // Empty marker lists are not stored, so onCreate sees no "markers" key and draws no marker
        // series.
        if (markers != null && markers.size() > 0) {
            args.putParcelableArrayList("markers", markers);
        }
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        mUseBigMarkers = false;
        mAltitudeValues = new ArrayList<Double>();
        mMarkerAltitudeValues = new ArrayList<Double>();
        mMarkerXValues = new ArrayList<Double>();
        mMarkerTitles = new HashMap<Integer, String>();

        // Without locations or length every list stays empty, mCalculatedXValues stays null and
        // onCreateView would pass null to the series.
        if (getArguments() == null || !getArguments().containsKey("locations") || !getArguments().containsKey("length"))
            return;

        ArrayList<Location> markers = new ArrayList<Location>();

        if (getArguments().containsKey("markers")) {
            ArrayList<Location> m = getArguments().getParcelableArrayList("markers");
            markers.addAll(m);
        }

        mLength = getArguments().getDouble("length");
        ArrayList<Location> locations = getArguments().getParcelableArrayList("locations");

        for (Location l : locations) {
            mMaxAltitude = (l.getAltitude() > mMaxAltitude) ? l.getAltitude() : mMaxAltitude;
            mAltitudeValues.add(l.getAltitude());
        }

        // If length is at least 1 km, interpret length as meters and convert to km
        mCalculatedXValues = calcXValues(mAltitudeValues, mLength >= 1000 ? mLength / 1000 : mLength);

        for (int m = 0; m < markers.size(); m++) {

            Location marker = markers.get(m);

            String title;
            if (marker.getExtras() != null && marker.getExtras().containsKey("title"))
                title = marker.getExtras().getString("title");
            else
                title = Character.toString((char) (m + 65));

            // Only ever resets the flag to false; since onCreate also starts it at false, the big
            // marker formatter is never chosen.
            if (title.length() > 1)
                mUseBigMarkers = false;

            mMarkerTitles.put(m, title);

            int closestIndex = 0;
            float minDistance = Float.MAX_VALUE;
            for (int i = 0; i < locations.size(); i++) {
                float distance = marker.distanceTo(locations.get(i));
                if (distance < minDistance) {
                    closestIndex = i;
                    minDistance = distance;
                }
            }

            // Marker altitude falls back to the nearest track point when the marker has none,
            // keeping both marker lists the same length as the title map.
            if (marker.hasAltitude() && !Double.isNaN(marker.getAltitude()))
                mMarkerAltitudeValues.add(marker.getAltitude());
            else
                mMarkerAltitudeValues.add(mAltitudeValues.get(closestIndex));

            // A marker is placed at the x value of the nearest track point, so its position along
            // the axis follows straight-line distance, not distance along the route.
            mMarkerXValues.add(mCalculatedXValues.get(closestIndex));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context;
        // Falls back to the inflater's context because createElevationProfileBitmap calls this
        // without the fragment being attached.
        if (getActivity() == null)
            context = inflater.getContext();
        else
            context = getActivity();

        View rootView = inflater.inflate(R.layout.elevation_profile_fragment, container,
                false);

        mPlot = (XYPlot) rootView.findViewById(R.id.elevation_profile_fragment_plot);

        // Adjust positioning of range labels
        mPlot.getRangeLabelWidget().position(
                DimensionUtils.dpToPx(context, 16),
                XLayoutStyle.ABSOLUTE_FROM_LEFT,
                DimensionUtils.dpToPx(context, 5), YLayoutStyle.ABSOLUTE_FROM_TOP,
                AnchorPosition.LEFT_TOP);
        mPlot.getRangeLabelWidget().setOrientation(TextOrientationType.HORIZONTAL);

        // Adjust positioning of domain labels
        mPlot.getDomainLabelWidget().position(
                DimensionUtils.dpToPx(context, 10),
                XLayoutStyle.ABSOLUTE_FROM_RIGHT,
                DimensionUtils.dpToPx(context, 2), YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
                AnchorPosition.RIGHT_BOTTOM);

        mPlot.setBorderStyle(Plot.BorderStyle.NONE, 0f, 0f);
        mPlot.setPlotMargins(0f, 0f, 0f, 0f);
        mPlot.setPlotPadding(0f, 0f, 0f, 0f);

        // Style plot grid
        mPlot.getGraphWidget().position(
                0,
                XLayoutStyle.ABSOLUTE_FROM_CENTER,
                0,
                YLayoutStyle.ABSOLUTE_FROM_CENTER,
                AnchorPosition.CENTER);
        mPlot.getGraphWidget().setSize(
                new SizeMetrics(0.f, SizeLayoutType.FILL, 0.f, SizeLayoutType.FILL));
        mPlot.getGraphWidget().getGridBackgroundPaint().setAlpha(150);

        mPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
        mPlot.getGraphWidget()
                .getDomainGridLinePaint()
                .setPathEffect(new DashPathEffect(new float[]{3, 3}, 1));

        mPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.LTGRAY);
        mPlot.getGraphWidget()
                .getRangeGridLinePaint()
                .setPathEffect(new DashPathEffect(new float[]{3, 3}, 1));

        mPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        mPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);

        int gridPadding = DimensionUtils.dpToPx(context, 13);
        mPlot.getGraphWidget().setGridPadding(gridPadding, (int) (gridPadding * 1.5), gridPadding, gridPadding);

        // Remove legend and title, not needed here
        mPlot.getLayoutManager().remove(mPlot.getTitleWidget());
        mPlot.getLayoutManager().remove(mPlot.getLegendWidget());

        // Set size of scales
        adjustRangeBoundary(mPlot);
        adjustDomainBoundary(mPlot);

        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter(new PointLabelFormatter());
        series1Format.configure(context, R.xml.elevationprofile_main_line_point_formatter);
        series1Format.getFillPaint().setAlpha(170);

        mPlot.addSeries(new SimpleXYSeries(mCalculatedXValues, mAltitudeValues,
                "Elevation"), series1Format);

        if (mMarkerAltitudeValues.size() > 0) {

            LineAndPointFormatter series2Format = new LineAndPointFormatter();
            PointLabelFormatter formatter1 = new PointLabelFormatter();
            series2Format.setPointLabelFormatter(formatter1);

            series2Format.setPointLabeler(new PointLabeler() {
                @Override
                public String getLabel(XYSeries series, int index) {
                    // The label index is the marker's position in the series, which matches the
                    // key used in mMarkerTitles.
                    return mMarkerTitles.get(index);
                }
            });

            if (mUseBigMarkers) {
                formatter1.vOffset = DimensionUtils.dpToPx(context, 7);
                series2Format.configure(context, R.xml.elevationprofile_bigmarker_line_point_formatter);
            } else {
                series2Format.configure(context, R.xml.elevationprofile_marker_line_point_formatter);
            }
            mPlot.addSeries(new SimpleXYSeries(mMarkerXValues,
                    mMarkerAltitudeValues, "ElevationMarkers"), series2Format);
        }

        // Layout params are null when inflated without a parent, as in the bitmap path, so the
        // fixed height only applies inside a container.
        if (rootView.getLayoutParams() != null)
            rootView.getLayoutParams().height = DimensionUtils.dpToPx(context, 150);

        return rootView;
    }

    public XYPlot getPlot() {
        return mPlot;
    }

    /**
     * Adjust range scale (y-axis) to fit max value and format.
     */
    private void adjustRangeBoundary(XYPlot plot) {
        DecimalFormat df = new DecimalFormat("#");
        plot.setRangeValueFormat(df);
        // Only the upper bound is fixed; the top of the y-axis is the highest track point, and
        // marker altitudes taken from the marker itself may lie above it.
        plot.setRangeUpperBoundary(mMaxAltitude, BoundaryMode.FIXED);
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 5);
    }

    /**
     * Adjust domain scale (x-axis) to fit length and format.
     */
    private void adjustDomainBoundary(XYPlot plot) {
        DecimalFormat df;
        if (mLength >= 1000) {
            df = new DecimalFormat("#.#");
            // Overwrites mLength with kilometers, so calling this method a second time would
            // divide again; it runs only once per onCreateView.
            mLength = mLength / (double) 1000;
            plot.getDomainLabelWidget().setText("km");
        } else {
            df = new DecimalFormat("#");
            plot.getDomainLabelWidget().setText("m");
        }
        plot.setDomainValueFormat(df);
        plot.setDomainUpperBoundary(mLength, BoundaryMode.FIXED);
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 5);
    }

    /**
     * Takes a series of y values and calculates corresponding x values.
     */
    private List<Double> calcXValues(Collection<Double> yVals, double length) {
        List<Double> xVals = new ArrayList<Double>();

        for (int i = 0; i < yVals.size(); i++) {
            // Spreads the points evenly from 0 to length: with 5 altitudes and length 10 the x
            // values are 0, 2.5, 5, 7.5, 10. A single point divides 0 by 0 and yields NaN.
            double xVal = (i / (double) (yVals.size() - 1)) * length;
            xVals.add(xVal);
        }

        return xVals;
    }

    /**
     * Creates a bitmap of the elevationprofile defined by the given parameters.
     *
     * @param context  context to be used for styling
     * @param geometry String containing geometry string of track as space separated "lon,lat[,alt]" tuples.
     * @param length   length of given track
     * @param markers  Locations of markers which will be drawn into the profile. May have a String title attached as
     *                 "extras"-bundle
     * @return Bitmap containing the created elevation profile, or null if no drawing cache could be built
     */
    public static Bitmap createElevationProfileBitmap(Context context, String geometry, double length, ArrayList<Location> markers) {
        // Create the elevation profile fragment defined by the parameters
        ElevationProfileFragment fragment = newInstance(geometry, length, markers);

        // Simulate the creation of the fragment and it's view
        // (this will set the profile line and behaviour and assign the values)
        fragment.onCreate(null);
        View view = fragment.onCreateView((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                null, null);

        // Round the border of the plot
        float radius = DimensionUtils.dpToPx(context, 15);
        fragment.getPlot().setBorderStyle(Plot.BorderStyle.ROUNDED, radius, radius);

        // Set background color of the plot to transparent
        fragment.getPlot().getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);

        // Enable drawing cache, then measure and lay out the view to render it off screen
        view.setDrawingCacheEnabled(true);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // Use landscape dimensions: the longer side as width, the shorter one as height
        if (width < height)
            width = width ^ height ^ (height = width);
        height *= 0.8;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap cachedBitmap = view.getDrawingCache();

        if (cachedBitmap == null)
            return null;

        // Copies the cache so the returned bitmap outlives the view's drawing cache.
        return Bitmap.createBitmap(cachedBitmap);
    }
}
