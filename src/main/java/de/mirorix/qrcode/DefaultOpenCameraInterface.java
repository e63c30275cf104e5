/*
 * Opens the first back-facing camera via the no-argument Camera.open.
 */
package de.mirorix.qrcode;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {
    @Override
    public Camera open() {
        return Camera.open();
    }
}
