/*
 * Runs one liveness session as a singleton shared by the preview view and the SDK's reporters.
 * init fetches a token and an action list on a background thread and publishes them on the main
 * thread. startDetect needs that list; it arms the time-out, starts the camera and asks for the
 * first action. onFrame, called on the preview's worker, advances one action per accepted frame,
 * and after the last it stops the camera and posts the done actions for checking. Fields read on
 * both threads are guarded by the instance lock.
 */
package com.netease.nis.alivedetected;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.report.NdkCrashHandler;
import com.netease.nis.basesdk.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.Consumer;

/**
 * Runs a liveness check: init fetches a token and the actions to ask for from the detection service,
 * startDetect asks for each action in turn and checks each camera frame, and once all are done the
 * service checks the result. Listener calls arrive on the main thread.
 */
public class AliveDetector {
    /**
     * Error codes passed to onError; ERROR_SHAKE is instead the errorCode of onStateTipChanged,
     * where a plain action tip carries 0.
     */
    public static final int ERROR_NOT_READY = 1;
    public static final int ERROR_CAMERA = 2;
    public static final int ERROR_SHAKE = 3;
    public static final int ERROR_CHECK = 4;

    private static final String TAG = "AliveDetector";
    private static final AliveDetector INSTANCE = new AliveDetector();

    /** The token of the current detection. */
    public static String mToken;

    /**
     * Handed to each new NativeDetector in startDetect, so a change takes effect at the next
     * start.
     */
    private int sensitivity = 1;
    /**
     * Milliseconds from startDetect until overTime fires: 30000 gives 30 seconds for all the
     * actions together.
     */
    private long timeOut = 30000L;
    /**
     * Tried in order by post, and the first host answering 200 wins.
     */
    private String[] hosts = {"http://localhost:8080"};
    private DetectedListener listener;
    private NISCameraPreview preview;
    private Handler mainHandler;
    /**
     * Null until a token answer arrives, and startDetect refuses to start while it is null.
     */
    private ActionType[] actions;
    /**
     * Index into actions of the action being asked for now.
     */
    private int step;
    /**
     * Action IDs of the actions done so far, in order; this is what is sent to /check.
     */
    private final StringBuilder done = new StringBuilder();
    private NativeDetector detector;
    private boolean detecting;
    /**
     * Posted with timeOut at each start and removed by stopDetect, so it fires only when the
     * actions are not all done in time.
     */
    private final Runnable overTime = () -> {
        stopDetect();
        notifyListener(DetectedListener::onOverTime);
    };

    public static AliveDetector getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean isDebug) {
        Logger.enableLog(isDebug);
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

    public void setDetectedListener(DetectedListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the previous token and actions first, so a startDetect before the new answer reports
     * ERROR_NOT_READY rather than reusing them.
     */
    public synchronized void init(Context context, NISCameraPreview preview, String businessId) {
        this.preview = preview;
        mainHandler = new Handler(Looper.getMainLooper());
        mToken = null;
        actions = null;
        if (NdkCrashHandler.enabled) {
            NdkCrashHandler.InstanceHolder.INSTANCE.register();
        }
        JSONObject request = new JSONObject();
        request.put("businessId", businessId);
        // The request blocks, so it runs off the main thread; its result is applied on the main
        // thread under the lock because onFrame reads actions from the preview worker.
        new Thread(() -> {
            JSONObject result = post("/token", request);
            mainHandler.post(() -> {
                if (result == null) {
                    notifyListener(l -> l.onReady(false));
                    return;
                }
                synchronized (this) {
                    mToken = result.getString("token");
                    actions = ActionType.fromActionIDs(result.getString("actions"));
                }
                notifyListener(l -> l.onReady(true));
                notifyListener(l -> l.onActionCommands(actions));
            });
        }).start();
    }

    public synchronized void startDetect() {
        if (actions == null) {
            callListener(l -> l.onError(ERROR_NOT_READY, "初始化未完成", mToken));
            return;
        }
        step = 0;
        done.setLength(0);
        detector = new NativeDetector(sensitivity);
        detecting = true;
        // The time-out is armed before the camera starts, so a camera failure inside startPreview,
        // which calls stopDetect, also removes it.
        mainHandler.postDelayed(overTime, timeOut);
        preview.startPreview();
        // startPreview may report a failed open at once through onCameraError, which clears
        // detecting on this same thread; the check keeps a tip from going out for a session that
        // already ended.
        if (detecting) {
            tellAction();
        }
    }

    /**
     * Works before init, since the handler and the preview are both null-checked.
     */
    public synchronized void stopDetect() {
        detecting = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(overTime);
        }
        if (preview != null) {
            preview.stopPreview();
        }
    }

    /**
     * With the listener cleared, callbacks already posted to the main thread reach no one, because
     * notifyListener reads the field only when it runs.
     */
    public void destroy() {
        stopDetect();
        listener = null;
    }

    /** A preview frame, on the preview's worker thread. */
    synchronized void onFrame(byte[] data, int width, int height) {
        // Frames before startDetect or after the end are dropped, and detector is only used while
        // detecting, which startDetect sets after creating it.
        if (!detecting || !detector.isActionDone(data, width, height)) {
            return;
        }
        done.append(actions[step].getActionID());
        // Example: with actions "132", the first and second accepted frames tell the next action,
        // and the third leaves done as "132" and ends the session.
        if (++step < actions.length) {
            tellAction();
            return;
        }
        detecting = false;
        // Copied so the check and its callbacks keep this session's token even if init clears
        // mToken meanwhile.
        String token = mToken;
        JSONObject request = new JSONObject();
        request.put("token", token);
        request.put("actions", done.toString());
        // The camera stop runs on the main thread, and the check request runs on its own thread
        // since it blocks on the network.
        mainHandler.post(() -> {
            stopDetect();
            notifyListener(DetectedListener::onCheck);
        });
        new Thread(() -> {
            JSONObject result = post("/check", request);
            if (result == null) {
                callListener(l -> l.onError(ERROR_CHECK, "检测结果校验失败", token));
            } else {
                callListener(l -> l.onPassed(result.getBooleanValue("isPassed"), token));
            }
        }).start();
    }

    synchronized void onCameraError() {
        stopDetect();
        callListener(l -> l.onError(ERROR_CAMERA, "打开摄像头失败", mToken));
    }

    /**
     * Shaking only matters while a session runs.
     */
    synchronized void onShake() {
        if (detecting) {
            callListener(l -> l.onStateTipChanged(ActionType.ACTION_ERROR, "手机抖动，请保持稳定", ERROR_SHAKE));
        }
    }

    private void tellAction() {
        ActionType action = actions[step];
        callListener(l -> l.onStateTipChanged(action, action.getActionTip(), 0));
    }

    /**
     * For callers off the main thread: it defers the call to the main looper.
     */
    private void callListener(Consumer<DetectedListener> call) {
        mainHandler.post(() -> notifyListener(call));
    }

    /**
     * Runs the call at once, and only if a listener is set, so callers must already be on the main
     * thread.
     */
    private void notifyListener(Consumer<DetectedListener> call) {
        if (listener != null) {
            call.accept(listener);
        }
    }

    /**
     * Posts a JSON body to path on each host in turn, and gives the first answer, or null when no host
     * answers with 200.
     */
    public JSONObject post(String path, JSONObject body) {
        // A host that fails to connect, times out or answers anything but 200 is logged, and the
        // next one is tried.
        for (String host : hosts) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                if (code == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        // The \A delimiter makes next read the whole body as one token.
                        return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                }
                Logger.e(TAG, host + path + " answered " + code);
            } catch (IOException e) {
                Logger.e(TAG, host + path + " failed: " + e.getMessage());
            }
        }
        return null;
    }
}
