/*
 * Inflates a compass layout and, between activate and deactivate, listens to the orientation
 * sensor. Each reading's values[0] is passed through OrientationUtils.getRotatedDegree, then shown
 * as a number and as a compass-point label, and the CompassView is turned to match. activate and
 * deactivate return the layer itself so calls can be chained, and they must be paired so the
 * sensor listener is released.
 */
package de.mirorix.maps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.OrientationUtils;

public class CompassLayer implements SensorEventListener {

    private SensorManager mSensorManager;
    private View mRootView;
    private Context mContext;
    private TextView mTextViewDirection;
    private TextView mTextViewDegrees;
    private CompassView mCompassView;

    public CompassLayer(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mRootView = View.inflate(mContext, R.layout.compass_layer, null);
        mCompassView = (CompassView) mRootView.findViewById(R.id.compassLayerCompassView);
        mTextViewDirection = (TextView) mRootView.findViewById(R.id.compassLayerDirection);
        mTextViewDegrees = (TextView) mRootView.findViewById(R.id.compassLayerDegrees);
    }

    public CompassLayer activate() {
        // SENSOR_DELAY_GAME gives frequent readings, so the text and the dial update several times
        // per second.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        return this;
    }

    public CompassLayer deactivate() {
        mSensorManager.unregisterListener(this);
        return this;
    }

    public View getView() {
        return mRootView;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor, values[0] is the azimuth in degrees.
        int degree = OrientationUtils.getRotatedDegree(mContext, event.values[0]);
        String direction = degreeToDirectionString(degree);

        mTextViewDegrees.setText(Integer.toString(degree).concat("°"));
        mTextViewDirection.setText(direction);
        // The dial is turned by the negative heading so its north mark keeps pointing north;
        // invalidate makes the view redraw with the new angle.
        mCompassView.setCompassRotation(-degree);
        mCompassView.invalidate();
    }

    /**
     * Splits the circle into roughly 45° sectors around each of the eight directions, with O
     * standing for east. Examples: 22 gives N, 23 gives NO, 100 gives O, and 340 wraps back to N.
     */
    public static String degreeToDirectionString(int degree) {
        String direction;
        if (degree<23) {
            direction = "N";
        } else if(degree<68) {
            direction = "NO";
        } else if(degree<112) {
            direction = "O";
        } else if(degree<157) {
            direction = "SO";
        } else if(degree<202) {
            direction = "S";
        } else if(degree<247) {
            direction = "SW";
        } else if(degree<292) {
            direction = "W";
        } else if(degree<337) {
            direction = "NW";
        } else {
            direction = "N";
        }
        return direction;
    }
}
