/*
 * Exposes liveness detection to a uni-app page: the component's view is an NISCameraPreview
 * inflated from a layout, and the page calls init, startDetect and stopDetect. init reads the
 * options, configures the shared AliveDetector, binds it to the preview and installs a listener
 * that turns each detector callback into a JSON object with a method name and data, sent through
 * the callback given to init. init must come first: before it, startDetect and stopDetect do
 * nothing, and destroy releases the detector along with the component.
 */
package com.netease.uniplugin.alivedetector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.ActionType;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.DetectedListener;
import com.netease.nis.alivedetected.NISCameraPreview;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class CameraPreview extends UniComponent<NISCameraPreview> {

    static {
        // The native libraries are loaded in this order when the class is first initialized; if
        // one cannot be loaded, an UnsatisfiedLinkError stops the class from initializing.
        System.loadLibrary("c++_shared");
        System.loadLibrary("nenn");
        System.loadLibrary("nscsdk");
        System.loadLibrary("alive_detected");
    }

    private UniJSCallback jsCallback;
    private NISCameraPreview cameraPreview;

    private static final String TAG = "Alive";

    private DetectedListener detectedListener;
    private AliveDetector aliveDetector;

    public CameraPreview(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public CameraPreview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected NISCameraPreview initComponentHostView(Context context) {
        Log.d(TAG, "initComponentHostView");
        // The inflated layout root must be an NISCameraPreview or the cast throws; the same view
        // is kept to bind to the detector in init.
        cameraPreview = (NISCameraPreview) LayoutInflater.from(context).inflate(R.layout.preview_layout, null);
        Log.d(TAG, "initComponentHostView success");
        return cameraPreview;
    }

    /**
     * 初始化
     *
     * @param options options
     * @param callback callback
     */
    @UniJSMethod
    public void init(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "enter component init");
        // The listener and callback are set before the businessID check so the error below can use
        // the same callback.
        initListener();
        jsCallback = callback;
        // Without businessID, an onError event is sent and the detector is left unconfigured.
        if (!options.containsKey("businessID")) {
            JSONObject results = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("message", "业务id不能为空");
            results.put("method", "onError");
            results.put("data", data);
            // invokeAndKeepAlive keeps the callback usable, so the same JS function receives every
            // later event.
            callback.invokeAndKeepAlive(results);
            Log.e(TAG, "业务id不能为空");
            return;
        }
        String businessId = options.getString("businessID");
        // Defaults are timeout 30, sensitivity 1 and debug off; a timeout of 30 becomes 30 * 1000
        // = 30000 ms, while 0 leaves the detector's own timeout unchanged.
        int timeout = options.containsKey("timeout") ? options.getIntValue("timeout") : 30;
        boolean isDebug = options.containsKey("isDebug") && options.getBooleanValue("isDebug");
        int sensitivity = options.containsKey("sensitivity") ? options.getIntValue("sensitivity") : 1;
        String[] hosts = null;
        if (options.containsKey("hosts")) {
            // hosts is split on commas with no trimming, so "a, b" gives "a" and " b".
            hosts = options.getString("hosts").split(",");
        }
        aliveDetector = AliveDetector.getInstance();
        aliveDetector.setDebugMode(isDebug);
        aliveDetector.setSensitivity(sensitivity);//设置检测灵敏度
        if (timeout != 0) {
            aliveDetector.setTimeOut(timeout * 1000L);//设置超时时间
        }
        if (hosts != null) {
            aliveDetector.setHosts(hosts);
        }
        // init binds the detector to the preview view; the listener is attached right after.
        aliveDetector.init(getContext(), cameraPreview, businessId);
        aliveDetector.setDetectedListener(detectedListener);
        Log.d(TAG, "component init");
    }

    /**
     * 开始检测
     */
    @UniJSMethod
    public void startDetect(){
        Log.d(TAG, "enter component startDetect");
        // Before a successful init, aliveDetector is null and this does nothing.
        if (aliveDetector != null) {
            aliveDetector.startDetect();
        }
        Log.d(TAG, "component startDetect");
    }

    /**
     * 停止检测
     */
    @UniJSMethod
    public void stopDetect(){
        Log.d(TAG, "enter component stopDetect");
        if (aliveDetector != null) {
            aliveDetector.stopDetect();
        }
        Log.d(TAG, "component stopDetect");
    }

    @Override
    public void destroy() {
        if(aliveDetector != null){
            // The detector is destroyed before the component's own teardown.
            aliveDetector.destroy();
        }
        super.destroy();
    }

    private void initListener(){
        // The method names sent are onReady, onConfig, onChecking, onChecked, onError and
        // overTime, and all but overTime carry a data object.
        detectedListener = new DetectedListener() {
            @Override
            public void onReady(boolean isInitSuccess) {
                Log.d(TAG, "onReady callback result:" + isInitSuccess);
                JSONObject results = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("initResult", isInitSuccess);
                results.put("method", "onReady");
                results.put("data", data);
                jsCallback.invokeAndKeepAlive(results);
            }

            @Override
            public void onActionCommands(ActionType[] actionTypes) {
                Log.d(TAG, "onActionCommands callback actions:" + buildActionCommand(actionTypes));
                JSONObject results = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("actions", buildActionCommand(actionTypes));
                results.put("method", "onConfig");
                results.put("data", data);
                jsCallback.invokeAndKeepAlive(results);
            }

            @Override
            public void onStateTipChanged(ActionType actionType, String tip, int errorCode) {
                Log.d(TAG, "onStateTipChanged callback stateTip:" + tip + " code:" + errorCode);
                JSONObject results = new JSONObject();
                JSONObject data = new JSONObject();
                // ACTION_ERROR tips become onError events with the code; other action types become
                // onChecking with the step's action ID.
                if (actionType == ActionType.ACTION_ERROR) {
                    data.put("code", errorCode);
                    data.put("message", tip);
                    results.put("method", "onError");
                } else{
                    data.put("currentStep", actionType.getActionID());
                    data.put("message", tip);
                    results.put("method", "onChecking");
                }
                results.put("data", data);
                jsCallback.invokeAndKeepAlive(results);
            }

            @Override
            public void onPassed(boolean isPassed, String token) {
                Log.d(TAG, "onPassed callback result:" + isPassed + " token:" + token);
                JSONObject results = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("isPassed", isPassed);
                data.put("token", token);
                results.put("method", "onChecked");
                results.put("data", data);
                jsCallback.invokeAndKeepAlive(results);
            }

            @Override
            public void onCheck() {
                // onCheck only logs; nothing is sent to the page.
                Log.d(TAG, "onCheck callback");
            }

            @Override
            public void onError(int errorCode, String stateTip, String token) {
                Log.d(TAG, "onError callback code:" + errorCode + " msg:" + stateTip);
                JSONObject results = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("code", errorCode);
                data.put("message", stateTip);
                results.put("method", "onError");
                results.put("data", data);
                jsCallback.invokeAndKeepAlive(results);
            }

            @Override
            public void onOverTime() {
                Log.d(TAG, "onOverTime callback");
                JSONObject results = new JSONObject();
                // overTime is sent with no data field.
                results.put("method", "overTime");
                jsCallback.invokeAndKeepAlive(results);
            }
        };
    }

    /**
     * Action IDs are joined with no separator, so IDs 1, 2 and 3 give "123"; an empty array gives
     * an empty string.
     */
    private String buildActionCommand(ActionType[] actionTypes) {
        StringBuilder builder = new StringBuilder();
        for (ActionType actionType : actionTypes) {
            builder.append(actionType.getActionID());
        }
        return TextUtils.isEmpty(builder) ? "" : builder.toString();
    }

}
