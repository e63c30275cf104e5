/*
 * Lets the user place, move and delete points on a map and reports each action to an optional
 * MarkerListener. onResume registers the fragment as the map's long-click, drag, info-window-click
 * listener and as its info-window adapter. A long press asks the listener for a new marker, since
 * this fragment adds none itself. A drag end reports the move. A click on a non-cluster info
 * window reports the deletion and removes the marker. Cluster markers go to the shared cluster
 * handler and keep the default info window.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.maps.MapClusterInfoWindowClickListener;

/**
 * Base-Map for marking points on it
 */
public class MarkerMapFragment extends BaseMapFragment implements GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

    /* Data */
    private Vibrator mVibrator;
    /**
     * May stay null; each callback checks it, so without a listener only vibration and marker
     * removal still happen.
     */
    private MarkerListener mListener;

    /*
     * Lifecycle //****************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The vibrator may be null, and every use checks it first.
        super.onCreate(savedInstanceState);

        // Get instance of Vibrator from current Context
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Listeners are registered on every resume, and only when a map exists.
        if (getMap() != null) {

            getMap().setOnMapLongClickListener(this);
            getMap().setOnMarkerDragListener(this);
            getMap().setInfoWindowAdapter(this);
            getMap().setOnInfoWindowClickListener(this);
        }
    }

    /*
     * Interfaces //***************************************************************************
     */
    public interface MarkerListener {

        /**
         * Receives the long-pressed point; the listener must create the marker itself.
         */
        public abstract void onNewMarkerRequested(LatLng location);

        public abstract void onMarkerDeleted(Marker marker);

        public abstract void onMarkerMoved(Marker marker);
    }

    /*
     * Public Methods //***********************************************************************
     */
    public void setMarkerListener(MarkerListener listener) {

        mListener = listener;
    }

    /*
     * Callbacks //****************************************************************************
     */
    @Override
    public void onMapLongClick(LatLng point) {

        if (mVibrator != null) {

            // Vibrates for 200 ms as haptic feedback for the long press.
            mVibrator.vibrate(200);
        }

        // call void interface if listener != null
        if (mListener != null) {

            mListener.onNewMarkerRequested(point);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

        if (mVibrator != null) {

            mVibrator.vibrate(200);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {

        // Not implemented
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

        // Closes the info window before the listener handles the new position.
        marker.hideInfoWindow();

        if (mListener != null) {

            mListener.onMarkerMoved(marker);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // Cluster markers are handled by the shared cluster handler and are never deleted here.
        if (getClusterEngine().ownsMarker(marker)) {

            MapClusterInfoWindowClickListener.handleClick(getSherlockActivity(), getClusterEngine(), marker);

        } else {

            // refresh the options menu
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }

            if (mListener != null) {

                mListener.onMarkerDeleted(marker);
            }

            marker.remove();
        }
    }

    @Override
    public View getInfoContents(Marker marker) {

        // Returning null makes the map use its default contents for cluster markers.
        if (getClusterEngine().ownsMarker(marker)) {

            return null;
        }

        RelativeLayout v = null;
        v = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.gmap_routing_infowindow, null);

        TextView title = (TextView) v.findViewById(R.id.routingInfoWindowTitle);
        title.setText(marker.getTitle());

        TextView description = (TextView) v.findViewById(R.id.routingInfoWindowDescription);
        description.setText(marker.getSnippet());

        // A title starting with a space marks a route step marker from MapFragmentContainer, so
        // the delete icon is hidden. Empty titles never reach this line because getInfoWindow
        // handles them first.
        if (marker.getTitle().charAt(0) == ' ') {

            ImageView delete = (ImageView) v.findViewById(R.id.routingInfoWindowDelete);
            delete.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // A marker with an empty title shows an empty view instead of the default frame. Returning
        // null makes the map call getInfoContents inside its default frame.
        if (marker.getTitle().equals("")) {
            return LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        }

        // use default InfoWindow frame
        return null;
    }
}
