/*
 * Shows the front camera on this surface and hands each preview frame to a subclass on a
 * background thread, holding frames back while the accelerometer reports shaking. startPreview
 * registers a shake detector, starts a fresh worker thread with its handler, then opens, orients
 * and configures the camera and starts preview with this view as the frame callback.
 * onPreviewFrame queues frames to that handler, which passes them to the abstract onPreviewFrame
 * with the preview size taken from cameraParameters. stopPreview and surfaceDestroyed release the
 * camera, the sensor listener and the worker, and the abstract hooks let a subclass react at each
 * stage.
 */
package com.netease.nis.alivedetected.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.report.CameraUtils;
import com.netease.nis.alivedetected.report.EventReporter;
import com.netease.nis.alivedetected.report.ShakeDetector;
import com.netease.nis.basesdk.Logger;

import java.io.IOException;

public abstract class AbstractCameraPreview extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, ShakeDetector.ShakeListener {

    public final Context context;
    public HandlerThread workThread;
    public Camera camera;
    /**
     * Parameters read and applied during startPreview; the worker reads the preview size from here
     * for every frame, so it must be set before the first frame is handled.
     */
    public Camera.Parameters cameraParameters;

    /**
     * True until the first surfaceChanged call; only later calls restart the preview on the
     * changed surface.
     */
    public boolean isFirstSurface = true;

    /**
     * Handler on workThread's looper, set together with workThread in startPreview, so stopPreview
     * can use it whenever workThread is non-null.
     */
    public Handler mHandler;

    public SurfaceHolder surfaceHolder;
    public ShakeDetector mShakeDetector;
    /**
     * Latest shake state from the detector; while true, incoming frames are not queued for
     * analysis.
     */
    public boolean isShaking;

    public AbstractCameraPreview(Context context) {
        super(context);
        this.context = context;
        initHolder();
    }

    public AbstractCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initHolder();
    }

    public AbstractCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initHolder();
    }

    /**
     * Registers this view for the holder's surface callbacks; each constructor calls it so
     * surfaceCreated, surfaceChanged and surfaceDestroyed reach this class.
     */
    public final void initHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Queries the open camera on each call instead of returning the cameraParameters field; null
     * when no camera is open.
     */
    public Camera.Parameters getParameters(){
        return camera != null ? camera.getParameters() : null;
    }

    /**
     * 释放摄像头相关资源
     */
    public final synchronized void releaseCamera() {
        // Each step has its own try, so a failure in one still lets the later ones run; clearing
        // the callback first stops frames reaching onPreviewFrame, and nulling the field lets the
        // next startPreview open the camera again.
        if (camera != null) {

            try {
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped when no worker handler exists yet, for instance before the first
        // startPreview.
        if (data == null || mHandler == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        Message message = Message.obtain();
        message.what = 11;
        message.setData(bundle);
        // The hasMessages check keeps at most one frame waiting in the queue: while the worker is
        // busy, the first later frame queues and the rest are dropped until it is taken, so
        // analysis never falls behind the camera.
        if (workThread != null && workThread.isAlive() && !workThread.isInterrupted() && !mHandler.hasMessages(11)) {
            // While shaking, the frame is skipped and onShakeDetected runs on this callback path,
            // once for each such frame.
            if(!isShaking){
                mHandler.sendMessage(message);
            }else{
                Logger.i("手机抖动，请保持稳定");
                onShakeDetected();
            }
        }
    }

    @Override
    public void onShake(boolean isShaking) {
        this.isShaking = isShaking;
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        Logger.d("CameraPreview", "==============startPreview==============");
        // The shake detector is set up only when a context exists; the camera setup below runs
        // either way.
        if (context != null) {
            // A fresh detector is made on each start, and one left by an earlier start is
            // unregistered. stopPreview unregisters it and clears its listeners.
            if (mShakeDetector != null && mShakeDetector.sensorManager != null) {
                mShakeDetector.sensorManager.unregisterListener(mShakeDetector);
            }
            mShakeDetector = new ShakeDetector(context);
            if (!mShakeDetector.listeners.contains(this)) {
                mShakeDetector.listeners.add(this);
            }
            SensorManager sensorManager = mShakeDetector.sensorManager;
            if (sensorManager == null) {
                Logger.e("未设置SensorManager");
            } else {
                // Accelerometer events are requested at the game rate; a missing sensor or a
                // refused registration is only logged, so preview still starts without shake
                // checks.
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (accelerometer == null) {
                    Logger.e("不支持的传感器");
                } else if (!sensorManager.registerListener(mShakeDetector, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
                    Logger.e("不支持的传感器回调");
                }
            }
        }

        onBeforeStart();

        // Any earlier worker is stopped and a new one made, so repeated starts never leave two
        // loopers taking frames.
        if (workThread != null) {
            workThread.quit();
        }
        workThread = new HandlerThread("work");
        workThread.start();
        mHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    Bundle bundle = msg.getData();
                    if (bundle.containsKey("data")) {
                        byte[] data = bundle.getByteArray("data");
                        if (data != null) {
                            // Width and height come from cameraParameters; with NV21 a 640x480
                            // preview gives a frame of 640 * 480 * 3 / 2 = 460800 bytes.
                            onPreviewFrame(camera, data, cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height);
                        }
                    }
                } catch (Exception e) {
                    // An exception from the subclass is printed and swallowed, so one bad frame
                    // does not stop the worker thread.
                    e.printStackTrace();
                }
            }
        };
        // The camera is opened and configured only when none is open; a repeated start with an
        // open camera just renews the shake detector and the worker.
        if (camera == null) {
            releaseCamera();
            int cameraId = CameraUtils.getFrontCameraId();
            try {
                camera = Camera.open(cameraId);
                Logger.d("CameraPreview", "frontCameraId:" + cameraId);
            } catch (RuntimeException e) {
                // A failed open is reported, logged and passed to onCameraStatus(false), then
                // startPreview ends with camera still null.
                EventReporter.getInstance().report("7", AliveDetector.mToken, "", e.getMessage() + cameraId, "");
                Logger.e("CameraPreview", "open camera failed:" + e.getMessage());
                //open camera failed
                onCameraStatus(false);
                return;
            }

            // onCameraStatus(true) runs once the camera is open, before orientation and parameters
            // are set.
            onCameraStatus(true);

            // 根据屏幕方向计算预览的显示角度
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees = 0;
            // Display rotation is mapped to degrees; ROTATION_0 and any other value give 0.
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            int displayOrientation;
            // Front-camera images are mirrored, so the sum is negated: a front sensor at 270 with
            // the display at 90 gives (360 - (270 + 90) % 360) % 360 = 0, and with the display at
            // 0 gives 90; a back sensor at 90 with the display at 0 gives (90 - 0 + 360) % 360 =
            // 90.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            } else {
                displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            }
            Logger.i("preview", "result is" + displayOrientation);
            camera.setDisplayOrientation(displayOrientation);

            try {
                cameraParameters = camera.getParameters();
                // The preview size is chosen against the view's measured size, so it depends on
                // the view having been measured before startPreview runs; when no size comes back,
                // the camera keeps its current preview size.
                Camera.Size cameraSizeTmp = CameraUtils.getOptimalPreviewSize(cameraParameters.getSupportedPreviewSizes(),
                        true, getMeasuredWidth(), getMeasuredHeight());
                if (cameraSizeTmp != null) {
                    Logger.d("CameraPreview", "surfaceView width:" + getWidth() + " surfaceView height:" + getHeight() + " choose width:" + cameraSizeTmp.width + " choose height:" + cameraSizeTmp.height);
                    cameraParameters.setPreviewSize(cameraSizeTmp.width, cameraSizeTmp.height);
                }


                // Continuous picture focus is used only when the camera lists it; otherwise the
                // focus mode is left as it is.
                if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))//连续对焦
                {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    Logger.d("不支持自动对焦");
                }
                // NV21 is the format the worker hands to onPreviewFrame, so the subclass can rely
                // on it when these parameters are accepted.
                cameraParameters.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(cameraParameters);
            } catch (Exception e) {
                EventReporter.getInstance().report("7", AliveDetector.mToken, "", "setParameters" + e.getMessage(), "");
                e.printStackTrace();
                // Rejected parameters were not applied: frames keep the camera's own preview size.
                cameraParameters = camera.getParameters();
            }

            try {
                // If the surface cannot be attached, the method returns with the camera open but
                // with no preview and no frame callback; stopPreview still releases it.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                EventReporter.getInstance().report("7", AliveDetector.mToken, "", "setPreviewDisplay" + e.getMessage(), "");
                Logger.e("CameraPreview", "setPreviewDisplay failed:" + e.getMessage());
                return;
            }
            // The frame callback is set before preview starts so the first frames reach
            // onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        Logger.d("CameraPreview", "==============stopPreview==============");
        // The camera is released first so no more frames arrive while the sensor listener and the
        // worker are torn down.
        releaseCamera();
        if (mShakeDetector != null) {
            SensorManager sensorManager = mShakeDetector.sensorManager;
            if (sensorManager != null) {
                // The listener list is cleared only when a sensor manager exists; startPreview
                // makes a new detector in any case.
                sensorManager.unregisterListener(mShakeDetector);
                mShakeDetector.listeners.clear();
            }
        }
        if (workThread != null) {
            // quit stops the looper, interrupt marks the thread so the isInterrupted check in
            // onPreviewFrame rejects frames, and removing the handler's messages drops any queued
            // frame; onAfterStop runs only when a worker was started.
            workThread.quit();
            workThread.interrupt();
            mHandler.removeCallbacksAndMessages(null);
            onAfterStop();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d("CameraPreview", "==============surfaceChanged==============");
        // The first surfaceChanged after creation leaves preview to startPreview; later changes
        // stop preview and attach the camera to the surface again.
        if (!isFirstSurface && surfaceHolder.getSurface() != null) {
            try {
                // A failure here is only logged so the reattach below still runs.
                camera.stopPreview();
            } catch (Exception e) {
                Logger.e("CameraPreview", "refreshCamera:" + e.getMessage());
            }
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                }
            } catch (IOException e) {
                Logger.e("CameraPreview", "refreshCamera:" + e.getMessage());
            }
        }

        onSurfaceChanged();

        isFirstSurface = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d("CameraPreview", "==============surfaceCreated==============");
        onSurfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d("CameraPreview", "==============surfaceDestroyed==============");
        // The callback is removed before stopping, so this view gets no further surface events
        // from this holder.
        holder.removeCallback(this);
        stopPreview();
        onSurfaceDestroyed();
    }

    /**
     * Told false when the front camera cannot be opened, and true right after it opens.
     */
    public abstract void onCameraStatus(boolean isOpen);

    /**
     * Runs in startPreview after the shake detector is set up and before the worker thread and the
     * camera.
     */
    public abstract void onBeforeStart();

    /**
     * Runs in stopPreview after the camera, sensor and worker are stopped, and only if a worker
     * existed.
     */
    public abstract void onAfterStop();

    public abstract void onSurfaceChanged();

    public abstract void onSurfaceCreated();

    public abstract void onSurfaceDestroyed();

    /**
     * Called on the worker thread with one NV21 frame and the preview size from cameraParameters.
     */
    public abstract void onPreviewFrame(Camera rawCamera, byte[] data, int width, int height);

    /**
     * Called from the frame callback for each frame skipped while shaking, so it can fire many
     * times per second.
     */
    public abstract void onShakeDetected();
}
