/*
 * Drives a tracker end to end with TestDevice frames: gaze from dark spots, the raw image buffer,
 * the frame-rate limit, a five-target calibration and its restore, and off-screen regions. Each
 * test reads the listeners' queues in arrival order, so event order matters.
 */
package camp.visual.gazetracker;

import static camp.visual.gazetracker.TestDevice.HEIGHT;
import static camp.visual.gazetracker.TestDevice.WIDTH;
import static camp.visual.gazetracker.TestDevice.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.util.DisplayMetrics;

import camp.visual.gazetracker.constant.CalibrationModeType;
import camp.visual.gazetracker.gaze.GazeInfo;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Frames to gaze, the frame-rate limit and calibration, behind the licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLicenseServer.class, ShadowAbortableCaptureSession.class},
    instrumentedPackages = "camp.visual.libgaze")
public class GazeEngineTest {
  private final TestDevice device = new TestDevice();

  @After
  public void tearDown() {
    device.releaseAll();
  }

  @Test
  public void gazeFollowsTheSpot() throws Exception {
    GazeTracker tracker = device.track(null);

    // Two frames with a spot, then a plain one; each frame yields one GazeInfo, in order.
    device.frame(tracker, 280, 240);
    device.frame(tracker, 360, 300);
    device.frame(tracker);

    GazeInfo first = next(device.gazes);
    GazeInfo second = next(device.gazes);
    assertTrue(first.isValid());
    assertTrue(second.isValid());
    // A front camera's image is mirrored: a spot further right is a gaze further left.
    assertTrue(second.gazePoint.x < first.gazePoint.x);
    // The second spot is lower in the image (300 against 240), and the gaze moves down the screen
    // as well.
    assertTrue(second.gazePoint.y > first.gazePoint.y);
    // The frame with no spot yields a gaze whose isValid is false.
    assertFalse(next(device.gazes).isValid());
  }

  @Test
  public void imageListenerGetsEachFrameAsNv21() throws Exception {
    GazeTracker tracker = device.track(null);

    device.frame(tracker, 100, 50);
    device.frame(tracker);

    byte[] buffer = next(device.images);
    // NV21 holds a full Y plane plus half as many chroma bytes: 640 × 480 × 3 / 2 = 460800.
    assertEquals(WIDTH * HEIGHT * 3 / 2, buffer.length);
    assertEquals(10, buffer[50 * WIDTH + 100]);
    // Pixel (200, 50) lies outside every square: luma 200 read as a signed byte is 200 − 256 =
    // −56.
    assertEquals(-56, buffer[50 * WIDTH + 200]);
    // Index WIDTH × HEIGHT + 1 falls in the chroma bytes, which stay neutral at 128.
    assertEquals((byte) 128, buffer[WIDTH * HEIGHT + 1]);
    assertEquals(-56, next(device.images)[50 * WIDTH + 100]);
  }

  @Test
  public void trackingFpsSkipsFrames() throws Exception {
    GazeTracker tracker = device.track(null);
    assertTrue(tracker.setTrackingFPS(10));

    // Nine frames 33.3 ms apart span about 267 ms, so only the frames at 0, 100 and 200 ms pass
    // the 10 fps limit.
    for (int i = 0; i < 9; i++) {
      device.frame(tracker, 320, 240);
    }

    long first = next(device.gazes).timestamp;
    assertEquals(first + 100, next(device.gazes).timestamp);
    assertEquals(first + 200, next(device.gazes).timestamp);
    // A fourth gaze would need a frame at 300 ms, which never comes.
    assertNull(device.gazes.poll(200, TimeUnit.MILLISECONDS));
  }

  /** Where the test puts the spot while the user looks at a target on the screen. */
  private static int[] spotFor(PointF target) {
    // For target (160, 240) this gives spot (210, 140); targets inside the calibration region keep
    // the spot well within the 640 × 480 frame.
    return new int[] {Math.round(50 + target.x), Math.round(20 + target.y / 2)};
  }

  @Test
  public void calibrationMapsTheSpotOntoTheTargets() throws Exception {
    GazeTracker tracker = device.track(null);
    assertTrue(tracker.startCalibration(CalibrationModeType.QUICK, 20, 40, 300, 440));

    PointF[] targets = new PointF[5];
    float progress = 0;
    for (int i = 0; i < targets.length; i++) {
      targets[i] = (PointF) next(device.calibration);
      assertTrue(20 < targets[i].x && targets[i].x < 300);
      assertTrue(40 < targets[i].y && targets[i].y < 440);
      assertTrue(tracker.isCalibrating());
      tracker.startCollectSamples();
      for (int sample = 0; sample < 10; sample++) {
        device.frame(tracker, spotFor(targets[i]));
        // Every sample frame yields one progress value strictly above the last, 50 in all.
        float next = (Float) next(device.calibration);
        assertTrue(next > progress);
        progress = next;
      }
    }
    double[] data = (double[]) next(device.calibration);
    assertEquals(1f, progress, 1e-6f);
    assertFalse(tracker.isCalibrating());
    // Calibration frames still produced gazes; draining these 50 makes the next gaze read come
    // from the following frame.
    for (int i = 0; i < 50; i++) {
      next(device.gazes);
    }

    device.frame(tracker, spotFor(targets[2]));
    PointF gaze = next(device.gazes).gazePoint;
    assertEquals(targets[2].x, gaze.x, 2f);
    assertEquals(targets[2].y, gaze.y, 2f);

    GazeTracker fresh = device.init(null);
    // Restoring the saved data must reproduce the first tracker's gaze to within a thousandth of a
    // pixel.
    assertTrue(fresh.setCalibrationData(data));
    device.frame(fresh, spotFor(targets[2]));
    PointF freshGaze = next(device.gazes).gazePoint;
    assertEquals(gaze.x, freshGaze.x, 1e-3f);
    assertEquals(gaze.y, freshGaze.y, 1e-3f);
  }

  @Test
  public void calibrationStopsOrRefusesARegionOffTheScreen() throws Exception {
    GazeTracker tracker = device.track(null);
    DisplayMetrics metrics = device.context.getResources().getDisplayMetrics();

    // A negative left edge and a bottom one pixel past the screen are both refused without
    // starting a calibration.
    assertFalse(tracker.startCalibration(-10, 0, 100, 100));
    assertFalse(tracker.startCalibration(0, 0, 100, metrics.heightPixels + 1));
    assertFalse(tracker.isCalibrating());

    assertTrue(tracker.startCalibration());
    PointF centre = (PointF) next(device.calibration);
    assertEquals(metrics.widthPixels / 2f, centre.x, 0.01f);
    assertEquals(metrics.heightPixels / 2f, centre.y, 0.01f);
    tracker.stopCalibration();
    assertFalse(tracker.isCalibrating());
    tracker.startCollectSamples();
    device.frame(tracker, 320, 240);
    // Waiting for the gaze proves the frame was processed before checking that no calibration
    // event came.
    next(device.gazes);
    assertTrue(device.calibration.isEmpty());
  }
}
