/*
 * ExposureInterface that leaves camera parameters unchanged whatever the light state.
 */
package de.mirorix.qrcode;

import android.hardware.Camera;

public final class DefaultExposureInterface implements ExposureInterface {
    @Override
    public void setExposure(Camera.Parameters parameters, boolean lightOn) {
    }
}
