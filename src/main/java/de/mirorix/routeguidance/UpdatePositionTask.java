/*
 * Runs RouteCourse.updateUserPosition off the main thread with a TrackRecorder and hands the
 * course to the listener in onPostExecute. The listener receives null when the update returns
 * false or the task is cancelled. Several tasks can run at once on API 11 and above, and the
 * synchronized block on the course lets only one update it at a time. Each instance is started
 * once through update.
 */
package de.mirorix.routeguidance;

import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.tracking.TrackRecorder;
import de.mirorix.utils.Log;

public class UpdatePositionTask extends AsyncTask<TrackRecorder, Void, RouteCourse>
{
    private RouteCourse mCourse;
    private IUpdatePositionListener mListener;

    public UpdatePositionTask(RouteCourse course, IUpdatePositionListener listener)
    {
        mCourse = course;
        mListener = listener;
    }

    public void update(TrackRecorder track)
    {
        // From API 11 on, plain execute runs tasks one after another, so the thread pool is chosen
        // explicitly to let this run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, track);
        else
            execute(track);
    }

    @Override
    protected RouteCourse doInBackground(TrackRecorder... params)
    {
        // Locks the shared course so overlapping updates do not modify it concurrently.
        synchronized (mCourse)
        {
            if (mCourse.updateUserPosition(params[0]))
                return mCourse;
            else
                return null;
        }
    }

    @Override
    protected void onPostExecute(RouteCourse result)
    {
        Log.d(getClass(), "finished updating the position");
        if (mListener != null)
            mListener.onUpdatedPosition(result);
    }

    @Override
    protected void onCancelled()
    {
        Log.d(getClass(), "updating the position was canceled");
        if (mListener != null)
            mListener.onUpdatedPosition(null);
    }

    public static interface IUpdatePositionListener
    {
        public void onUpdatedPosition(RouteCourse course);
    }
}
