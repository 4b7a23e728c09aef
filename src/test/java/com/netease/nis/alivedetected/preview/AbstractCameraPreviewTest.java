/*
 * Tests the camera view base class through RecordingPreview, which records the frames and shake
 * calls the base passes on. A front camera mounted at 270 degrees is added before each test. The
 * tests read the base's camera, worker thread, handler and shake detector directly to check
 * display orientation, preview size choice, one-at-a-time frame delivery, cleanup on a second
 * start, shake diversion and surface teardown.
 */
package com.netease.nis.alivedetected.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.View;

import com.netease.nis.alivedetected.report.CameraUtils;
import com.netease.uniplugin.alivedetector.UniHost;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AbstractCameraPreviewTest {
    /** Keeps what the base hands its subclass. */
    static class RecordingPreview extends AbstractCameraPreview {
        /**
         * A thread-safe list, since frames are added on the worker thread and read on the test
         * thread.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        int shakes;

        RecordingPreview() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override public void onCameraStatus(boolean isOpen) { }
        @Override public void onBeforeStart() { }
        @Override public void onAfterStop() { }
        @Override public void onSurfaceChanged() { }
        @Override public void onSurfaceCreated() { }
        @Override public void onSurfaceDestroyed() { }
        @Override public void onShakeDetected() { shakes++; }

        @Override
        public void onPreviewFrame(Camera rawCamera, byte[] data, int width, int height) {
            // The thread name shows which thread delivered the frame.
            frames.add(Thread.currentThread().getName() + " " + width + "x" + height);
        }
    }

    private RecordingPreview preview;

    @Before
    public void setUp() {
        UniHost.addFrontCamera();
        preview = new RecordingPreview();
    }

    @Test
    public void displayOrientationMirrorsTheFrontCameraAgainstScreenRotation() {
        preview.startPreview();
        // A mount of 270 plus a screen rotation of 0 gives 270, mirrored for a front camera as 360
        // - 270 = 90.
        assertEquals(90, shadowOf(preview.camera).getDisplayOrientation());
        preview.stopPreview();
        UniHost.addFrontCamera(); // ShadowCamera keeps the display orientation as the camera's own
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        preview.startPreview();
        // With rotation 90: 270 + 90 = 360, which wraps to 0 and mirrors to 0.
        assertEquals(0, shadowOf(preview.camera).getDisplayOrientation());
    }

    @Test
    public void measuredViewGetsTheNearestPreviewSizeAndFramesGoOneAtATimeToTheWorker() throws Exception {
        // A 720x1280 portrait view wants a landscape ratio of 1280/720 = 1.78, which the added
        // 1280x720 size matches exactly.
        preview.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera.setParameters(parameters);
        preview.startPreview();
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the worker so that the frames below pile up while one is still queued.
        preview.mHandler.post(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Three frames arrive while the worker is blocked, but only one reaches onPreviewFrame, so
        // the base drops frames while a frame message (what 11) is pending.
        for (int i = 0; i < 3; i++) {
            shadowOf(preview.camera).invokePreviewCallback(new byte[] {1});
        }
        release.countDown();
        // Waits for the released worker to take the queued frame.
        while (preview.mHandler.hasMessages(11)) {
            Thread.sleep(5);
        }
        preview.stopPreview();
        preview.workThread.join(1000);
        // One frame, on the thread named work, at the chosen preview size.
        assertEquals(List.of("work 1280x720"), preview.frames);
    }

    @Test
    public void secondStartWithoutStopQuitsTheOldWorkerAndShakeListener() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        preview.startPreview();
        HandlerThread firstWorker = preview.workThread;
        // A second start with no stop in between.
        preview.startPreview();
        firstWorker.join(1000);
        assertFalse(firstWorker.isAlive());
        // Only the current shake detector is registered with the sensors, so the old one was
        // removed.
        assertEquals(List.of(preview.mShakeDetector), shadowOf(sensors).getListeners());
    }

    @Test
    public void framesWhileShakingGoToOnShakeDetected() {
        preview.startPreview();
        // While shaking, a frame becomes an onShakeDetected call on the callback thread and no
        // work is queued.
        preview.onShake(true);
        shadowOf(preview.camera).invokePreviewCallback(new byte[] {1});
        assertEquals(1, preview.shakes);
        assertFalse(preview.mHandler.hasMessages(11));
    }

    @Test
    public void destroyedSurfaceStopsThePreviewAndItsCallbacks() {
        preview.startPreview();
        Camera camera = preview.camera;
        // Losing the surface releases the camera and unregisters the view from its holder.
        preview.surfaceDestroyed(preview.surfaceHolder);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(preview));
    }

    @Test
    public void optimalPreviewSizeHasTheNearestAspectRatio() {
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = List.of(camera.new Size(640, 480), camera.new Size(1280, 720), camera.new Size(320, 240));
        // Portrait 720x1280 targets 1280/720 = 1.78; the ratios 1.33, 1.78 and 1.33 pick the
        // second size.
        assertEquals(sizes.get(1), CameraUtils.getOptimalPreviewSize(sizes, true, 720, 1280));
        // Target 800/600 = 1.33 ties 640x480 with 320x240, and the first of the equals wins.
        assertEquals(sizes.get(0), CameraUtils.getOptimalPreviewSize(sizes, true, 600, 800));
        assertEquals(sizes.get(0), CameraUtils.getOptimalPreviewSize(sizes, false, 800, 600));
        // An unmeasured view gives null.
        assertNull(CameraUtils.getOptimalPreviewSize(sizes, true, 0, 0));
    }
}
