/*
 * Runs guidance as a retained, view-less fragment that owns the track recorder, the route
 * computation and the guidance state. On attach it binds the host as IRouteGuidanceListener,
 * starts or resumes tracking and, once per fragment instance, starts InitRouteGuidanceTask from
 * its arguments. When the course arrives it hides the progress dialog and pushes every overlay
 * through refreshMap. Each new track point or estimated location starts an UpdatePositionTask, and
 * onAfterUpdatePosition forwards the updated state, overlays and turn hints. The listener is null
 * between detach and attach, so every call to it is guarded.
 */
package de.mirorix.routeguidance;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.tracking.ITrackRecorderListener;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.utils.UnitUtils;

import java.util.Vector;

public class RouteGuidanceBackendFragment extends SherlockFragment implements ITrackRecorderListener
{
    private TrackRecorder mTrackRecorder;
    private InitRouteGuidanceTask mTask;
    private IRouteGuidanceListener mListener;
    private RouteCourse mCourse;
    private GuidanceInput mInput;
    private GuidanceState mGuidanceState;
    private boolean mPreparingStarted;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps the recorder, the running task and the course across activity
        // recreation; onAttach then runs again with the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy()
    {
        // Tracking stops only on final destruction; a detach just pauses it.
        if (mTrackRecorder != null)
        {
            mTrackRecorder.stopTracking();
            mTrackRecorder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (IRouteGuidanceListener) activity;
            // On reattach the existing recorder is reused and resumed, and prepareGuidance does
            // nothing because preparation has already started.
            startLocationListening();
            prepareGuidance();
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message that names the offending activity.
            throw new ClassCastException(activity.toString() + " must implement IRouteGuidanceListener");
        }
    }

    @Override
    public void onDetach()
    {
        mListener = null;
        if (mTrackRecorder != null)
            mTrackRecorder.pauseTracking();
        super.onDetach();
    }

    @Override
    public void onNewTrackPoint(Vector<Location> trackPoints, Location newTrackPoint)
    {
        updatePosition();
    }

    @Override
    public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus)
    {

    }

    @Override
    public void onTick(int passedSeconds)
    {
    }

    @Override
    public void onNewEstimatedLocation(Location location)
    {
        updatePosition();
    }

    public boolean isInProgress()
    {
        // True only while the init task is running; the activity uses this in onResume to show the
        // dialog again.
        return mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Just forwards the current position and all rest to the frontend (mListener)
     */
    public void refreshMap()
    {
        // Starts an asynchronous update whose result arrives later in onAfterUpdatePosition, so
        // the draws below use the course as it is now.
        updatePosition();
        if (mCourse != null && mListener != null)
        {
            // The route is still drawn when there is no position yet; only the turn display shows
            // the warning.
            if (!mCourse.hasPosition())
                mListener.applyNoGpsWarning();
            if (mListener.mapAvailable())
            {
                mListener.drawRoute(mCourse.createRoute());
                mListener.drawCrossings(mCourse.createWaypoints());
                mListener.drawLeg(mCourse.createNearestLeg());
                mListener.drawMyLocation(mCourse.createMyLocation());
                mListener.drawBeeline(mCourse.createBeeline());
            }
        }
    }

    private void updatePosition()
    {
        // Updates are dropped until the init task has delivered a course. Each call starts a new
        // task, and the tasks serialize on the course lock.
        if (mInput != null && mTrackRecorder != null && mCourse != null)
        {
            UpdatePositionTask updateTask = new UpdatePositionTask(mCourse, new UpdatePositionTask.IUpdatePositionListener()
            {
                @Override
                public void onUpdatedPosition(RouteCourse course)
                {
                    onAfterUpdatePosition(course);
                }
            });
            updateTask.update(mTrackRecorder);
        }
    }

    private void onAfterUpdatePosition(RouteCourse course)
    {
        // A null course means the update reported no change or the task was cancelled, so the
        // existing state is just re-applied.
        if (course == null)
        {
            if (mListener != null)
                mListener.applyGuidanceState(mGuidanceState);
        }
        else
        {
            mCourse = course;
            mGuidanceState.update(mCourse);

            if (mListener != null)
                mListener.applyGuidanceState(mGuidanceState);

            // With a null listener the else branch runs, but every call in it checks the listener
            // first.
            if (!mCourse.hasPosition() && mListener != null)
            {
                mListener.applyNoGpsWarning();
            }
            else
            {
                if (mListener != null && mListener.mapAvailable())
                {
                    mListener.drawMyLocation(mCourse.createMyLocation());
                    mListener.drawBeeline(mCourse.createBeeline());
                    mListener.drawLeg(mCourse.createNearestLeg());
                }

                // When the user is off the route, the distance back to it replaces the turn hints.
                if (mCourse.userLeavedRoute())
                {
                    if (mListener != null)
                        mListener.applyLeavedRouteWarning(mCourse.getDistanceToRoute());
                }
                else
                {
                    UnitUtils.IValueWithUnit metersToTurn = mCourse.getDistanceToNextCrossing();
                    Direction directionToTurn = mCourse.getDirectionAtNextCrossing();
                    UnitUtils.IValueWithUnit metersToTurnAfterNext = mCourse.getDistanceCrossingAfterNext();
                    Direction directionToTurnAfterNext = mCourse.getDirectionAtCrossingAfterNext();

                    if (mListener != null)
                    {
                        mListener.applyDistance(metersToTurn);
                        mListener.applyDirection(directionToTurn);
                        mListener.applyNextDistance(metersToTurnAfterNext);
                        mListener.applyNextDirection(directionToTurnAfterNext);
                    }
                }
            }
        }
    }

    private void startLocationListening()
    {
        if (mTrackRecorder == null)
        {
            mTrackRecorder = new TrackRecorder();
            mTrackRecorder.addTrackRecorderListener(this);
        }

        // A false return from the recorder is shown as a missing GPS signal.
        if (!mTrackRecorder.startOrResumeTracking())
        {
            if (mListener != null)
                mListener.applyNoGpsWarning();
        }
        updatePosition();
    }

    private void prepareGuidance()
    {
        // onAttach runs after every recreation, and this flag keeps route initialisation to one
        // run per fragment instance.
        if (!mPreparingStarted)
        {
            mPreparingStarted = true;
            mInput = GuidanceInput.loadFromBundle(getArguments());
            // The state is created before the task starts, so onAfterUpdatePosition always has one
            // to update.
            mGuidanceState = new GuidanceState(mInput);
            if (mListener != null)
                mListener.showProgress(true);

            mTask = new InitRouteGuidanceTask(new InitRouteGuidanceTask.IInitRouteGuidanceListener()
            {
                @Override
                public void onRouteGuidanceInitialized(RouteCourse course)
                {
                    // The listener is read when the callback runs. A course that finishes while
                    // detached is stored and drawn by the next refreshMap from onResume.
                    mCourse = course;
                    if (mListener != null)
                        mListener.showProgress(false);
                    refreshMap();
                }
            });
            mTask.init(mInput);
        }
    }
}
