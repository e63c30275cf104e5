/*
 * Lists GPX waypoints, each row showing title, coordinates and altitude. Image waypoints also show
 * a thumbnail and their heading; other waypoints show their distance from the current location. An
 * optional checkbox mode adds a checkbox per row, whose state onCheckedChanged stores in the
 * waypoint itself, using the row position kept in the checkbox tag. getImageIds and
 * getImageDescriptions return arrays that line up index by index with the list.
 */
package de.mirorix.adapters;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.maps.CompassLayer;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.ImageLoaderManager;

import java.util.ArrayList;

/**
 * adapts to the ListView in TrackingTab to display waypoints
 */
public class GPXWaypointListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private ArrayList<GPXWaypoint> elements;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private boolean mCheckBoxModeEnabled;

	/**
	 * Scratch reference reassigned on every getView call.
	 */
	private ViewHolder holder;

	public GPXWaypointListAdapter(TrackingTabActivity activity, ArrayList<GPXWaypoint> elements) {
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);
		mInflater = LayoutInflater.from(activity);
		this.elements = elements;
		mCheckBoxModeEnabled = false;
	}

	/**
	 * Affects only rows drawn after this call, since nothing here triggers a refresh.
	 */
	public void setCheckBoxModeEnabled(boolean enabled) {
		mCheckBoxModeEnabled = enabled;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gpx_list_item, null);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.gpxItemIcon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.gpxItemTitle);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.gpxItemDistance);
			holder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.gpxItemCheckBoxLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GPXWaypoint waypoint = elements.get(position);
		String geographicData = LocationManagement.instance().getCoordinateDegreesString(waypoint.getLatitude())
				+ " N, " + LocationManagement.instance().getCoordinateDegreesString(waypoint.getLongitude()) + " O";
		String altitude = new String(MyApplication.getAppContext().getString(R.string.Hoehe_ueber_NN__));
		// Integer.MAX_VALUE marks a missing altitude; the image heading below uses the same
		// marker.
		if (waypoint.getAltitude() == Integer.MAX_VALUE) {
			altitude = altitude.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
		} else {
			altitude = altitude.concat(Integer.toString(waypoint.getAltitude()) + " m");
		}

		String distance;
		if (waypoint instanceof GPXImage) {
			GPXImage image = (GPXImage) waypoint;
			holder.ivIcon.setVisibility(View.VISIBLE);
			// The image id is passed to the shared ImageLoader as the source to load into the
			// icon.
			mImageLoader.displayImage(image.getId(), holder.ivIcon);
			distance = new String(MyApplication.getAppContext().getString(R.string.Blickrichtung__));
			if (image.getHeading() == Integer.MAX_VALUE) {
				distance = distance.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
			} else {
				// A heading of 90, for example, shows as 90° followed by the direction text from
				// CompassLayer in parentheses.
				distance = distance.concat(Integer.toString(image.getHeading()) + "° ("
						+ CompassLayer.degreeToDirectionString(image.getHeading()) + ")");
			}
		} else {
			holder.ivIcon.setVisibility(View.GONE);
			Location tmp = new Location("POI");
			double longitude = waypoint.getLongitude();
			double latitude = waypoint.getLatitude();
			Location currentLocation = LocationManagement.CURRENT_LOCATION;
			distance = new String(MyApplication.getAppContext().getString(R.string.Entfernung__));
			// A zero latitude or longitude is treated as unknown, as is a missing current
			// location, so no distance is computed for them.
			if (longitude == 0 || latitude == 0 || currentLocation == null) {
				distance = distance.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
			} else {
				tmp.setLongitude(longitude);
				tmp.setLatitude(latitude);
				distance = distance.concat(LocationUtils.getReadableDistanceBetweenLocations(currentLocation, tmp));
			}
		}

		holder.tvTitle.setText(waypoint.getTitle());
		holder.tvDistance.setText(geographicData + "\n" + altitude + "\n" + distance);

		if (mCheckBoxModeEnabled) {
			boolean isChecked = waypoint.isCheckedInListView();
			CheckBox checkBox = (CheckBox) holder.checkBoxLayout.getChildAt(0);
			// The tag is set before setChecked. On a recycled row this listener is still attached,
			// so the callback fired by setChecked already sees the new position and writes back to
			// that same waypoint the value just read from it.
			checkBox.setTag(Integer.valueOf(position));
			checkBox.setChecked(isChecked);
			checkBox.setOnCheckedChangeListener(this);
			holder.checkBoxLayout.setVisibility(View.VISIBLE);
		} else {
			holder.checkBoxLayout.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Covers every element, plain waypoints included, so the i-th id belongs to the i-th row.
	 */
	public String[] getImageIds() {
		String[] ids = new String[elements.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = elements.get(i).getId();
		}

		return ids;
	}

	public String[] getImageDescriptions() {
		String[] descriptions = new String[elements.size()];
		for (int i = 0; i < descriptions.length; i++) {
			descriptions[i] = elements.get(i).getTitle();
		}

		return descriptions;
	}

	private static class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle, tvDistance;
		LinearLayout checkBoxLayout;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int position = (Integer) buttonView.getTag();
		// Ignores positions past the current end of the list, such as a tag left on a row whose
		// waypoint has since been removed.
		if (position < elements.size()) {
			elements.get(position).setCheckedInListView(isChecked);
		}
	}
}
