/*
 * Contract for obtaining an opened android.hardware.Camera instance.
 */
package de.mirorix.qrcode;

import android.hardware.Camera;

public interface OpenCameraInterface {
    Camera open();
}
