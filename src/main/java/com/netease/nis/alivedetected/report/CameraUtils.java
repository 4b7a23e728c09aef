package com.netease.nis.alivedetected.report;

import android.hardware.Camera;

import java.util.List;

public final class CameraUtils {

    private CameraUtils() {
    }

    /** The id of the first front-facing camera, or -1 when there is none. */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }

    /**
     * The size whose aspect ratio is nearest the view's, the first of equals. Camera sizes are landscape,
     * so a portrait view's sides are swapped. Null when there are no sizes or the view is not measured.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, boolean isPortrait, int width, int height) {
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        double target = isPortrait ? (double) height / width : (double) width / height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs((double) size.width / size.height - target)
                    < Math.abs((double) best.width / best.height - target)) {
                best = size;
            }
        }
        return best;
    }
}
