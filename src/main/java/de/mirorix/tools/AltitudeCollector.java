package de.mirorix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.tracking.ITrackRecorderListener;
import de.mirorix.tracking.TrackRecorder;

import java.util.Vector;

/**
 * This class helps collecting altitude with an existing Track recorder. It stores the collected altitude in preferences.
 *
 */
public class AltitudeCollector {

    /**
     * The bundle keys and the preference key are separate, so instance state never overwrites the
     * persisted total.
     */
    private static final String CURRENT_ALTITUDE_KEY = "currentaltitude";
    private static final String RECENT_ALTITUDE_KEY = "recentaltitude";
    private static final String COLLECTED_ALTITUDE_KEY = "collectedAltitude";

    private IAltitudeCollectorListener mListener;
    private TrackRecorder mTrackRecorder;
    private Context mContext;

    private int mRecentCollectedAltitude; // the altitude collected in earlier sessions, read from preferences
    private int mCurrentCollectedAltitude; // the collected altitude of the current session

    private SharedPreferences mPreferences;

    /**
     * Interface that lets users handle collection events
     *
     */
    public interface IAltitudeCollectorListener {
        /**
         * Called if new collected altitude is available
         */
        void onCollectedAltitudeIncreased();
    }

    /**
     * Creates a new instance with the given context and a listener
     *
     * @param context  context
     * @param listener listener that lets users handle collection events
     */
    public AltitudeCollector(Context context, IAltitudeCollectorListener listener) {
        mContext = context;
        mListener = listener;
        // The persisted total from earlier sessions becomes the base; this session starts at zero
        // on top of it.
        mRecentCollectedAltitude = getPreferences().getInt(COLLECTED_ALTITUDE_KEY, 0);
        mCurrentCollectedAltitude = 0;
    }

    /**
     * Starts or resumes the track recording used to collect altitude
     */
    public void startCollecting() {
        // One recorder is kept across repeated starts, so a second start resumes instead of
        // creating a second recorder.
        if (mTrackRecorder == null) {
            mTrackRecorder = new TrackRecorder();
            mTrackRecorder.addTrackRecorderListener(new ITrackRecorderListener() {
                @Override
                public void onNewTrackPoint(Vector<Location> trackPoints, Location newTrackPoint) {
                    updateAltitude();
                }

                @Override
                public void onTick(int passedSeconds) {

                }

                @Override
                public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus) {

                }

                @Override
                public void onNewEstimatedLocation(Location location) {

                }
            });
        }
        mTrackRecorder.startOrResumeTracking();
    }

    /**
     * Stops collecting altitude and the track recording
     */
    public void stopCollecting() {
        if (mTrackRecorder != null) {
            mTrackRecorder.stopTracking();
            // Dropping the recorder means the next start builds a new one whose ascent starts
            // again from zero, so the altitude collected so far moves into the base and the
            // current counter starts again from zero as well.
            mRecentCollectedAltitude += mCurrentCollectedAltitude;
            mCurrentCollectedAltitude = 0;
            mTrackRecorder = null;
        }
    }

    /**
     * Returns a string containing the collected altitude with the unit symbol
     */
    public String getCurrentAltitudeString() {
        return mCurrentCollectedAltitude + " m";
    }

    /**
     * Returns a string containing the collected altitude with the unit symbol
     */
    public String getOverallAltitudeString() {
        return getOverallCollectedAltitude() + " m";
    }

    /**
     * Returns a short description of the collected altitude, containing the description the actual value and the unit symbol
     */
    public String getOverallAltitudeSummary() {
        return mContext.getString(R.string.Bisher_gesammelt).concat(": ").concat(
                getOverallCollectedAltitude() + " ").concat(
                mContext.getString(R.string.Hoehenmeter));
    }

    /**
     * Returns the sum of the earlier and the current collected altitude
     */
    public int getOverallCollectedAltitude() {
        return mRecentCollectedAltitude + mCurrentCollectedAltitude;
    }

    /**
     * Saves the current instance state to the given Bundle
     *
     * @param outState A {@link Bundle} to store the state
     */
    public void saveInstanceState(Bundle outState) {
        outState.putInt(RECENT_ALTITUDE_KEY, mRecentCollectedAltitude);
        outState.putInt(CURRENT_ALTITUDE_KEY, mCurrentCollectedAltitude);
    }

    /**
     * Loads an instance state from the given Bundle
     *
     * @param savedInstanceState The instance {@link Bundle} containing the state
     */
    public void loadFromInstanceState(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without these keys resets both
        // counters.
        mRecentCollectedAltitude = savedInstanceState.getInt(RECENT_ALTITUDE_KEY);
        mCurrentCollectedAltitude = savedInstanceState.getInt(CURRENT_ALTITUDE_KEY);
    }

    private void updateAltitude() {
        int newValue = mTrackRecorder.getCollectedAscent();

        // Only increases are accepted; a lower or equal ascent from the recorder neither saves nor
        // notifies.
        if (newValue > mCurrentCollectedAltitude) {
            mCurrentCollectedAltitude = newValue;

            saveCollectedAltitude();

            if (mListener != null) {
                mListener.onCollectedAltitudeIncreased();
            }
        }
    }

    private void saveCollectedAltitude() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // The stored value is the overall sum, e.g. 800 from earlier plus 150 now stores 950,
        // which the next constructor reads as its base.
        editor.putInt(COLLECTED_ALTITUDE_KEY, getOverallCollectedAltitude());
        // commit writes synchronously on the calling thread on every increase.
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        if (mPreferences == null) {
            // The preferences file name is shared with other users of "ApplicationPreferences", so
            // the key must stay unique within it.
            mPreferences = mContext.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
        }

        return mPreferences;
    }

}
