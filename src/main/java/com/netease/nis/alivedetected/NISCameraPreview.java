/*
 * Wires the SDK's camera view to the AliveDetector singleton: a failed camera open, each preview
 * frame and detected shaking go to the detector, while the other lifecycle hooks do nothing here.
 */
package com.netease.nis.alivedetected;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.netease.nis.alivedetected.preview.AbstractCameraPreview;

/**
 * The SDK's camera view: it hands frames, camera failures and shaking on to the detector.
 */
public class NISCameraPreview extends AbstractCameraPreview {

    public NISCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCameraStatus(boolean isOpen) {
        // A successful open needs no action, since startDetect itself asks for the first action.
        if (!isOpen) {
            AliveDetector.getInstance().onCameraError();
        }
    }

    @Override
    public void onBeforeStart() {
    }

    @Override
    public void onAfterStop() {
    }

    @Override
    public void onSurfaceChanged() {
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    @Override
    public void onPreviewFrame(Camera rawCamera, byte[] data, int width, int height) {
        // Runs on the preview's worker thread, so onFrame's lock guards the detector's state.
        AliveDetector.getInstance().onFrame(data, width, height);
    }

    @Override
    public void onShakeDetected() {
        AliveDetector.getInstance().onShake();
    }
}
