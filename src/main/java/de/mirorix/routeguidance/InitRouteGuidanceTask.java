/*
 * Builds a RouteCourse off the UI thread. init starts the task, and doInBackground parses the
 * geometry and fetches crossings when the input has none. It then initializes the course with the
 * input and computes a first position. The listener receives the course on completion, or null on
 * cancellation.
 */
package de.mirorix.routeguidance;

import android.os.AsyncTask;
import android.os.Build;

import de.mirorix.routing.Routing;
import de.mirorix.utils.Log;

public class InitRouteGuidanceTask extends AsyncTask<GuidanceInput, Void, RouteCourse> {

    private IInitRouteGuidanceListener mListener;

    public InitRouteGuidanceTask(IInitRouteGuidanceListener listener) {
        mListener = listener;
    }

    public void init(GuidanceInput guidanceInput) {

        // From API 11 on, plain execute runs tasks one after another, so the thread pool lets this
        // task run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, guidanceInput);
        } else {
            execute(guidanceInput);
        }
    }

    @Override
    protected RouteCourse doInBackground(GuidanceInput... params) {
        GuidanceInput guidanceInput = params[0];

        // create course (this possibly is time consuming)
        RouteCourse routeCourse = new RouteCourse(guidanceInput.getGeometry());

        // load crossings in case we don't have them
        if (!guidanceInput.hasCrossings()) {
            Crossings crossings = Routing.getCrossingsForGeometry(guidanceInput.getGeometry());
            // When loading fails, the input stays without crossings and the course is still
            // initialized.
            if (crossings != null) {
                Log.d(getClass(), "loaded crossings for geometry");
                guidanceInput.setCrossings(crossings.getCrossings());
            } else {
                Log.d(getClass(), "crossings could not be loaded");
            }
        }
        routeCourse.init(guidanceInput);
        // Called with null before any user location is supplied.
        routeCourse.updateUserPosition(null);

        return routeCourse;
    }

    @Override
    protected void onPostExecute(RouteCourse result) {
        Log.d(getClass(), "finished initializing the route");
        if (mListener != null) {
            mListener.onRouteGuidanceInitialized(result);
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(getClass(), "initializing the route was canceled");
        if (mListener != null) {
            mListener.onRouteGuidanceInitialized(null);
        }
    }

    public interface IInitRouteGuidanceListener {
        void onRouteGuidanceInitialized(RouteCourse initializedRouteCourse);
    }
}
