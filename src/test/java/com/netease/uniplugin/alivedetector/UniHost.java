package com.netease.uniplugin.alivedetector;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.NISCameraPreview;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Does the uni-app host's part for the tests and the example: creates CameraPreview, builds its view,
 * keeps each message that reaches the JS callback, and plays the camera.
 */
public final class UniHost {
    final List<JSONObject> messages = new ArrayList<>();
    final CameraPreview component;
    final NISCameraPreview view;

    UniHost() {
        addFrontCamera();
        component = new CameraPreview(new UniSDKInstance(RuntimeEnvironment.getApplication()), null, new AbsComponentData());
        component.createView();
        view = component.getHostView();
    }

    /** Gives the Robolectric device a front camera, id 0, mounted at 270 degrees. */
    public static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    static JSONObject options(String hosts) {
        JSONObject options = new JSONObject();
        options.put("businessID", "demo");
        options.put("hosts", hosts);
        return options;
    }

    void init(JSONObject options) {
        component.init(options, data -> messages.add((JSONObject) data));
    }

    List<JSONObject> all(String method) {
        return messages.stream().filter(m -> method.equals(m.getString("method"))).collect(Collectors.toList());
    }

    /** Runs the main looper until a message with this method has reached JS, and gives the first. */
    JSONObject await(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> found = all(method);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + messages);
    }

    /** Hands the camera a frame of one luma, and waits until the preview's worker has taken it. */
    void frame(int luma) throws InterruptedException {
        Camera.Size size = view.cameraParameters.getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) luma);
        shadowOf(view.camera).invokePreviewCallback(data);
        while (view.mHandler.hasMessages(11)) {
            Thread.sleep(5);
        }
    }

    /** Does each action asked for: a dark frame, then a bright one. */
    void doActions(String actions) throws InterruptedException {
        for (int i = 0; i < actions.length(); i++) {
            frame(0);
            frame(255);
        }
    }
}
