/*
 * Runs the uni-app component end to end through UniHost against a local DetectionService on a free
 * port; UniHost keeps each message sent to JS and drives the Robolectric camera. Each test gets a
 * fresh service and host, and tearDown destroys the component and stops the service so no camera,
 * worker or server carries over. The tests cover the init answers, a full passed detection,
 * stopping, destroying, the time-out, camera failure, shaking and native crash reporting.
 */
package com.netease.uniplugin.alivedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.report.NdkCrashHandler;
import com.netease.nis.alivedetected.service.DetectionService;
import com.netease.nis.crashreport.BaseNdkHandler;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private DetectionService service;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        service = new DetectionService(0);
        host = new UniHost();
    }

    @After
    public void tearDown() {
        host.component.destroy();
        service.stop();
    }

    /**
     * Gives the action IDs the service asked for, with detection already started.
     */
    private String startDetecting(JSONObject options) throws InterruptedException {
        host.init(options);
        String actions = host.await("onConfig").getJSONObject("data").getString("actions");
        host.component.startDetect();
        return actions;
    }

    /**
     * A service that was started and then stopped leaves an address nothing listens on, so every
     * post to it fails.
     */
    private String deadHost() throws Exception {
        DetectionService dead = new DetectionService(0);
        dead.stop();
        return dead.getHost();
    }

    @Test
    public void hostBuildsTheSdkPreviewWithItsSurfaceCallbacks() {
        assertTrue(shadowOf(host.view).getFakeSurfaceHolder().getCallbacks().contains(host.view));
    }

    @Test
    public void initWithoutBusinessIdSendsErrorAndLeavesDetectionOff() {
        // The options carry no businessID, so init fails before any request is made.
        host.init(new JSONObject());
        host.component.startDetect();
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds that one error alone, even after startDetect and idling the main looper.
        assertEquals(List.of(JSON.parseObject("{\"method\":\"onError\",\"data\":{\"message\":\"业务id不能为空\"}}")), host.messages);
    }

    @Test
    public void initTriesHostsInOrderThenSendsReadyAndConfig() throws Exception {
        // Hosts are given comma-separated; the dead one fails and post falls through to the live
        // one.
        host.init(UniHost.options(deadHost() + "," + service.getHost()));
        assertTrue(host.await("onReady").getJSONObject("data").getBooleanValue("initResult"));
        // One to three action IDs, each a turn, mouth or blink action.
        assertTrue(host.await("onConfig").getJSONObject("data").getString("actions").matches("[1-4]{1,3}"));
    }

    @Test
    public void hostThatDoesNotAnswerGivesReadyFalseAndNoDetection() throws Exception {
        // With only the dead host, post returns null and onReady reports false.
        host.init(UniHost.options(deadHost()));
        assertFalse(host.await("onReady").getJSONObject("data").getBooleanValue("initResult"));
        host.component.startDetect();
        assertEquals(AliveDetector.ERROR_NOT_READY, host.await("onError").getJSONObject("data").getIntValue("code"));
        // The camera was never opened.
        assertNull(host.view.camera);
    }

    @Test
    public void actionsDoneOnTheFrontCameraAreCheckedAndPassed() throws Exception {
        String actions = startDetecting(UniHost.options(service.getHost()));
        // The front camera, id 0, was opened, and its mount of 270 at rotation 0 mirrors to 90.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(host.view.camera).getDisplayOrientation());
        // Each action is played as a dark frame followed by a bright one.
        host.doActions(actions);
        JSONObject checked = host.await("onChecked").getJSONObject("data");
        assertTrue(checked.getBooleanValue("isPassed"));
        assertEquals(AliveDetector.mToken, checked.getString("token"));
        // There is one onChecking per action, in order, and their currentStep values join to the
        // requested actions.
        assertEquals(actions, host.all("onChecking").stream()
                .map(m -> m.getJSONObject("data").getString("currentStep")).collect(Collectors.joining()));
        // Once all actions are done, the stop on the main thread releases the camera.
        assertNull(host.view.camera);
    }

    @Test
    public void stopDetectReleasesTheCameraAndStopsTheWorker() throws Exception {
        startDetecting(UniHost.options(service.getHost()));
        Camera camera = host.view.camera;
        host.component.stopDetect();
        assertTrue(shadowOf(camera).isReleased());
        // A bounded join, so the test still ends if the worker lingers.
        host.view.workThread.join(1000);
        assertFalse(host.view.workThread.isAlive());
    }

    @Test
    public void destroyReleasesTheCameraAndEndsTheEvents() throws Exception {
        startDetecting(UniHost.options(service.getHost()));
        Camera camera = host.view.camera;
        host.component.destroy();
        assertTrue(shadowOf(camera).isReleased());
        int sent = host.messages.size();
        // A minute of main-looper time lets any pending time-out or posted callback run, yet
        // nothing more reaches JS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(sent, host.messages.size());
    }

    @Test
    public void runningOutOfTimeSendsOverTime() throws Exception {
        JSONObject options = UniHost.options(service.getHost());
        options.put("timeout", 1);
        startDetecting(options);
        // Two seconds of main-looper time run the overTime task armed by a time-out of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The overTime message carries no data.
        assertNull(host.await("overTime").get("data"));
        assertNull(host.view.camera);
    }

    /**
     * A shadow whose open always throws, so the preview's camera open fails.
     */
    @Implements(Camera.class)
    public static class UnopenableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = UnopenableCamera.class)
    public void cameraThatWillNotOpenSendsErrorAndReportsEvent7() throws Exception {
        startDetecting(UniHost.options(service.getHost()));
        assertEquals(AliveDetector.ERROR_CAMERA, host.await("onError").getJSONObject("data").getIntValue("code"));
        // Polls up to 300 x 10 ms = 3 s for the reporter thread's event to reach the service.
        for (int i = 0; i < 300 && service.events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("7", service.events.get(0).getString("type"));
        // The camera error ended the session inside startDetect, so no action tip was sent.
        assertTrue(host.all("onChecking").isEmpty());
    }

    @Test
    public void shakingSendsErrorInsteadOfDetecting() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startDetecting(UniHost.options(service.getHost()));
        // An acceleration of (0, 0, 30) has magnitude 30, and 30 - 9.81 = 20.2 is above 3, so the
        // phone counts as shaking.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 30f}).build());
        // Frames while shaking go to the shake path instead of the detector.
        host.doActions("1");
        JSONObject error = host.await("onError").getJSONObject("data");
        assertEquals(AliveDetector.ERROR_SHAKE, error.getIntValue("code"));
        // Only the first action's tip was sent, because no step advanced.
        assertEquals(1, host.all("onChecking").size());
    }

    @Test
    public void nativeCrashNamingTheSdkIsReportedOthersAreIntercepted() throws Exception {
        // Enabled only around init, so this test alone registers the crash handler.
        NdkCrashHandler.enabled = true;
        host.init(UniHost.options(service.getHost()));
        NdkCrashHandler.enabled = false;
        List<Map<String, String>> uploads = NdkCrashHandler.InstanceHolder.INSTANCE.uploads;
        int before = uploads.size();
        // Of the two native crashes, only the one naming the SDK's library is uploaded.
        BaseNdkHandler.handleNativeCrash("signal 11 at libalive_detected.so");
        BaseNdkHandler.handleNativeCrash("signal 11 at libc.so");
        assertEquals(before + 1, uploads.size());
        // The upload's data holds the crash text and the SDK's package name.
        JSONObject data = JSON.parseObject(uploads.get(before).get("data"));
        assertEquals("signal 11 at libalive_detected.so", data.getString("crashinfo"));
        assertEquals("com.netease.nis.alivedetected", data.getString("packagename"));
        assertEquals("1.0.1", JSON.parseObject(uploads.get(before).get("head")).getString("version"));
    }
}
