/*
 * Exercises the public tracker as an app would: release, listener removal, status reporting on
 * stop, disconnect and device error, recovery after CameraAccessException on open and on session
 * creation, a failed face-region update, the frame-rate bounds, the preview and camera positions.
 * Several tests swap private fields of Camera2Container by reflection to force failures, so they
 * depend on those field names.
 */
package camp.visual.gazetracker;

import static camp.visual.gazetracker.TestDevice.field;
import static camp.visual.gazetracker.TestDevice.next;
import static camp.visual.gazetracker.TestDevice.nextSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.TextureView;

import camp.visual.gazetracker.camera.Camera2Container;
import camp.visual.gazetracker.constant.StatusErrorType;
import camp.visual.gazetracker.device.CameraPosition;
import camp.visual.gazetracker.gaze.GazeInfo;
import camp.visual.libgaze.Gaze;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tracker as a caller uses it, behind the licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLicenseServer.class, ShadowAbortableCaptureSession.class},
    instrumentedPackages = "camp.visual.libgaze")
public class GazeTrackerTest {
  private final TestDevice device = new TestDevice();

  @After
  public void tearDown() {
    device.releaseAll();
  }

  @Test
  public void releaseClosesTheCameraAndLaterCallsThrow() throws Exception {
    GazeTracker tracker = device.track(null);

    GazeTracker.deinitGazeTracker(tracker);

    // Release closes the camera as a normal stop, ERROR_NONE.
    assertEquals(StatusErrorType.ERROR_NONE, next(device.statuses));
    // The test allows release to finish after deinit returns: it retries startTracking every 10 ms
    // for five seconds until it throws.
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      try {
        tracker.startTracking();
      } catch (IllegalStateException released) {
        return;
      }
      Thread.sleep(10);
    }
    fail("the released tracker is still usable");
  }

  @Test
  public void removedListenersHearNothing() throws Exception {
    GazeTracker tracker = device.track(null);
    device.frame(tracker);
    next(device.images);

    tracker.removeImageCallback();
    device.frame(tracker);
    // The first gaze comes from the earlier frame and the second from the frame sent after
    // removal, which shows that frame was processed.
    next(device.gazes);
    next(device.gazes);
    // Dropping all listeners before stopping means the stop reaches no StatusCallback.
    tracker.removeCallbacks();
    tracker.stopTracking();
    while (tracker.isTracking()) {
      Thread.sleep(10);
    }

    // No image came after removeImageCallback, and no stop status after removeCallbacks.
    assertTrue(device.images.isEmpty());
    assertTrue(device.statuses.isEmpty());
  }

  @Test
  public void statusFollowsTheCamera() throws Exception {
    GazeTracker tracker = device.track(null);
    assertTrue(tracker.isTracking());

    tracker.stopTracking();
    assertEquals(StatusErrorType.ERROR_NONE, next(device.statuses));
    assertFalse(tracker.isTracking());

    tracker.startTracking();
    assertEquals("started", next(device.statuses));
    // The shadow CameraManager's disconnect reaches the open device and is reported as
    // ERROR_CAMERA_INTERRUPT.
    shadowOf((CameraManager) device.context.getSystemService(Context.CAMERA_SERVICE))
        .triggerDisconnect();
    assertEquals(StatusErrorType.ERROR_CAMERA_INTERRUPT, next(device.statuses));
    assertFalse(tracker.isTracking());

    tracker.startTracking();
    while (!"started".equals(next(device.statuses))) {
      // The disconnected device's close reports its own stop.
    }
    // A device reports its error on the thread that opened it.
    Camera2Container camera = TestDevice.camera(tracker);
    ((Handler) field(camera, Camera2Container.class, "lifeHandler")).post(() ->
        ((CameraDevice.StateCallback) field(camera, Camera2Container.class, "cameraStateCallback"))
            .onError((CameraDevice) field(camera, Camera2Container.class, "cameraDevice"),
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE));
    // ERROR_CAMERA_DEVICE, posted to the container's own device state callback on its lifeHandler,
    // comes out as ERROR_CAMERA_START and ends tracking.
    assertEquals(StatusErrorType.ERROR_CAMERA_START, next(device.statuses));
    assertFalse(tracker.isTracking());
  }

  @Test
  public void cameraOpensAfterAnAccessError() throws Exception {
    GazeTracker tracker = device.init(null);
    Camera2Container camera = TestDevice.camera(tracker);
    // The working manager is kept so it can be put back after the refused open.
    Object manager = field(camera, Camera2Container.class, "cameraManager");
    CameraManager refusing = mock(CameraManager.class);
    doThrow(new CameraAccessException(CameraAccessException.CAMERA_ERROR)).when(refusing)
        .openCamera(anyString(), any(CameraDevice.StateCallback.class), any(Handler.class));

    // Swapped by reflection so that the container's next openCamera throws CameraAccessException.
    ReflectionHelpers.setField(camera, "cameraManager", refusing);
    tracker.startTracking();
    ReflectionHelpers.setField(camera, "cameraManager", manager);
    // The retry with the working manager must open the camera.
    tracker.startTracking();

    // Nothing from the refused attempt may arrive before this start.
    assertEquals("started", next(device.statuses));
  }

  @Test
  public void sessionIsCreatedAfterAnAccessError() throws Exception {
    GazeTracker tracker = device.track(null);
    Camera2Container camera = TestDevice.camera(tracker);
    // The current session is noted so that a later one can be told apart by identity.
    Object first = nextSession(camera, null);
    Object opened = field(camera, Camera2Container.class, "cameraDevice");
    CameraDevice failing = mock(CameraDevice.class);
    doThrow(new CameraAccessException(CameraAccessException.CAMERA_ERROR)).when(failing)
        .createCaptureSession(any(SessionConfiguration.class));

    ReflectionHelpers.setField(camera, "cameraDevice", failing);
    // Setting a preview makes the container create a session, here on a device whose
    // createCaptureSession throws.
    tracker.setCameraPreview(new TextureView(device.context));
    ReflectionHelpers.setField(camera, "cameraDevice", opened);
    tracker.setCameraPreview(new TextureView(device.context));

    // Passes only once a session other than the first is configured.
    nextSession(camera, first);
  }

  @Test
  public void faceRegionUpdateOnAClosedSessionIsCaught() throws Exception {
    GazeTracker tracker = device.track(null);
    Camera2Container camera = TestDevice.camera(tracker);
    CameraCaptureSession closed = mock(CameraCaptureSession.class);
    // Behaves like a closed session: setRepeatingRequest throws IllegalStateException.
    when(closed.setRepeatingRequest(any(), any(), any()))
        .thenThrow(new IllegalStateException("Session has been closed"));
    ReflectionHelpers.setField(camera, "cameraCaptureSession", closed);
    TotalCaptureResult result = mock(TotalCaptureResult.class);
    // A completed capture that reports simple face detection and one face, so the container acts
    // on the face region.
    when(result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE))
        .thenReturn(CaptureResult.STATISTICS_FACE_DETECT_MODE_SIMPLE);
    when(result.get(CaptureResult.STATISTICS_FACES)).thenReturn(
        new Face[] {new Face.Builder().setBounds(new Rect(0, 0, 100, 100)).setScore(50).build()});

    ((CameraCaptureSession.CaptureCallback) field(camera, Camera2Container.class,
        "captureCallback")).onCaptureCompleted(closed, mock(CaptureRequest.class), result);

    // The capture callback was called directly on the test thread, so an escaping exception would
    // have failed the test; tracking also goes on.
    assertTrue(tracker.isTracking());
  }

  @Test
  public void trackingFpsAcceptsOneToThirty() throws Exception {
    GazeTracker tracker = device.init(null);

    // The rate is accepted from 1 to 30 inclusive; 0 and 31 are refused.
    assertTrue(tracker.setTrackingFPS(1));
    assertTrue(tracker.setTrackingFPS(30));
    assertFalse(tracker.setTrackingFPS(0));
    assertFalse(tracker.setTrackingFPS(31));
  }

  @Test
  public void previewIsSetForAView() throws Exception {
    GazeTracker tracker = device.track(null);

    assertTrue(tracker.setCameraPreview(new TextureView(device.context)));
    // A null view is refused; removing the preview leaves tracking running.
    assertFalse(tracker.setCameraPreview(null));
    tracker.removeCameraPreview();
    assertTrue(tracker.isTracking());
  }

  @Test
  public void selectedCameraPositionMovesTheGaze() throws Exception {
    GazeTracker tracker = device.track(null);
    // No position is selected before addCameraPosition and selectCameraPosition are called.
    assertFalse(tracker.isDeviceFound());
    assertNull(tracker.getCameraPosition());
    device.frame(tracker, 320, 240);
    GazeInfo before = next(device.gazes);

    CameraPosition position = new CameraPosition("test", -10f, 5f, true);
    tracker.addCameraPosition(new CameraPosition("first", -25.4f, 0f, true));
    tracker.addCameraPosition(position);
    // Index 1 picks the second position added, the one the test keeps.
    tracker.selectCameraPosition(1);
    device.frame(tracker, 320, 240);
    GazeInfo after = next(device.gazes);

    assertTrue(tracker.isDeviceFound());
    assertEquals(2, tracker.getCameraPositionList().size());
    assertSame(position, tracker.getCameraPosition());
    // The default position has the camera at the middle of the screen's top edge.
    DisplayMetrics metrics = device.context.getResources().getDisplayMetrics();
    // Expected x shift: the new origin's 10 mm in pixels, 10 × xdpi / 25.4, minus half the screen
    // width; at 160 dpi and 320 px wide that is 63.0 − 160 = −97.0 px.
    assertEquals(10f * metrics.xdpi / 25.4f - metrics.widthPixels / 2f,
        after.gazePoint.x - before.gazePoint.x, 0.1f);
    // The origin's 5 mm down gives a shift of −5 × ydpi / 25.4 px, about −31.5 at 160 dpi.
    assertEquals(-5f * metrics.ydpi / 25.4f, after.gazePoint.y - before.gazePoint.y, 0.1f);
  }

  @Test
  public void versionIsTheLibrarys() {
    // The core's version string must match the gaze library's.
    assertEquals(Gaze.getVersionName(), GazeTrackerCore.getVersionName());
  }
}
