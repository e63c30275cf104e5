/*
 * Contract for adjusting camera exposure parameters depending on whether light is on.
 */
package de.mirorix.qrcode;

import android.hardware.Camera;

public interface ExposureInterface {
    void setExposure(Camera.Parameters parameters, boolean lightOn);
}
