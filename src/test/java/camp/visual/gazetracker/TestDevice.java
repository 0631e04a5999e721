/*
 * Sets up one test's environment: the constructor grants the camera permission and registers a
 * single front camera, init and track make trackers wired to every listener, and frame pushes
 * built YUV images straight into a tracker's camera listener. Each listener writes to its own
 * blocking queue, which tests read in arrival order through next. The reflection helpers reach
 * private fields by name. Every tracker made here is remembered so that releaseAll can
 * deinitialize it.
 */
package camp.visual.gazetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.util.SizeF;

import camp.visual.gazetracker.callback.CalibrationCallback;
import camp.visual.gazetracker.callback.GazeCallback;
import camp.visual.gazetracker.callback.ImageCallback;
import camp.visual.gazetracker.callback.StatusCallback;
import camp.visual.gazetracker.callback.UserStatusCallback;
import camp.visual.gazetracker.camera.Camera2Container;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.constant.StatusErrorType;
import camp.visual.gazetracker.constant.UserStatusOption;
import camp.visual.gazetracker.gaze.GazeInfo;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The tests' host: it grants the camera permission, stands in for a front camera and its frames,
 * and records what the caller's listeners hear.
 */
public final class TestDevice {
  /**
   * The camera's only YUV output size, and the size of every frame built here.
   */
  static final int WIDTH = 640;
  static final int HEIGHT = 480;
  /** Sensor time between two frames, a 30 fps camera's. */
  static final long FRAME_NANOS = 33_333_334L;

  public final Application context = RuntimeEnvironment.getApplication();
  final BlockingQueue<GazeInfo> gazes = new LinkedBlockingQueue<>();
  final BlockingQueue<byte[]> images = new LinkedBlockingQueue<>();
  final BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
  final BlockingQueue<Object> calibration = new LinkedBlockingQueue<>();
  final BlockingQueue<String> userStatus = new LinkedBlockingQueue<>();
  private final List<GazeTracker> trackers = new ArrayList<>();
  /**
   * Starts at ten seconds in nanoseconds; each frame first adds FRAME_NANOS, so the first frame is
   * at 10.033 s.
   */
  private long sensorTime = 10_000_000_000L;

  final GazeCallback gazeCallback = gazes::add;
  /**
   * Only the buffer is queued; the timestamp is dropped.
   */
  final ImageCallback imageCallback = (timestamp, buffer) -> images.add(buffer);
  /**
   * Queues either the string "started" or the StatusErrorType, so the queue holds Object and tests
   * compare with equals.
   */
  final StatusCallback statusCallback = new StatusCallback() {
    @Override public void onStarted() {
      statuses.add("started");
    }

    @Override public void onStopped(StatusErrorType error) {
      statuses.add(error);
    }
  };
  /**
   * One queue holds three kinds of event, and tests cast each item by the order they expect: Float
   * for progress, PointF for a target, double[] for the result.
   */
  final CalibrationCallback calibrationCallback = new CalibrationCallback() {
    @Override public void onCalibrationProgress(float progress) {
      calibration.add(progress);
    }

    @Override public void onCalibrationNextPoint(float x, float y) {
      calibration.add(new PointF(x, y));
    }

    @Override public void onCalibrationFinished(double[] calibrationData) {
      calibration.add(calibrationData);
    }
  };
  final UserStatusCallback userStatusCallback = new UserStatusCallback() {
    @Override public void onAttention(long begin, long end, float score) {
      // Attention is queued with the span's length, end minus begin, rather than its endpoints.
      userStatus.add("attention " + (end - begin) + " " + score);
    }

    @Override public void onBlink(long timestamp, boolean left, boolean right, boolean both,
        float openness) {
      userStatus.add("blink " + left + " " + right + " " + both + " " + openness);
    }

    @Override public void onDrowsiness(long timestamp, boolean drowsy) {
      userStatus.add("drowsiness " + drowsy);
    }
  };

  public TestDevice() {
    shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    // A single YUV_420_888 output of WIDTH × HEIGHT, the only size on offer.
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT)).build());
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
    // Sensor size and focal length, in millimetres as Camera2 defines them.
    shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
    shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {3.5f});
    // Registered under id "1", the only camera the manager lists.
    shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
        .addCamera("1", characteristics);
  }

  /**
   * Initializes a tracker as an app does and sets every listener.
   */
  GazeTracker init(UserStatusOption option) throws Exception {
    CompletableFuture<GazeTracker> result = new CompletableFuture<>();
    // The future is completed with the tracker only on ERROR_NONE; any other error makes
    // result.get throw an ExecutionException that wraps an AssertionError.
    GazeTracker.initGazeTracker(context, "key", (tracker, error) -> {
      if (error == InitializationErrorType.ERROR_NONE) {
        result.complete(tracker);
      } else {
        result.completeExceptionally(new AssertionError(error));
      }
    }, option);
    GazeTracker tracker = result.get(5, TimeUnit.SECONDS);
    // Recorded before the callbacks are set, so releaseAll covers the tracker even if setCallbacks
    // throws.
    trackers.add(tracker);
    tracker.setCallbacks(gazeCallback, imageCallback, statusCallback, calibrationCallback,
        userStatusCallback);
    return tracker;
  }

  /**
   * Initializes a tracker, starts tracking and waits for the camera's capture session.
   */
  GazeTracker track(UserStatusOption option) throws Exception {
    GazeTracker tracker = init(option);
    tracker.startTracking();
    assertEquals("started", next(statuses));
    // Waits until the container holds a configured capture session, so tests begin with the camera
    // fully open.
    nextSession(camera(tracker), null);
    return tracker;
  }

  void releaseAll() {
    for (GazeTracker tracker : trackers) {
      GazeTracker.deinitGazeTracker(tracker);
    }
  }

  static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
    // Five seconds without an event fails the test with "no event came" instead of hanging.
    T event = queue.poll(5, TimeUnit.SECONDS);
    assertNotNull("no event came", event);
    return event;
  }

  static Object field(Object owner, Class<?> type, String name) {
    try {
      // getDeclaredField looks only at the class given, so a field declared in a superclass needs
      // that class, as camera does with GazeTrackerCore.
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      // Reflection failures, such as a renamed field, become AssertionErrors that fail the test.
      throw new AssertionError(e);
    }
  }

  /** Waits for the camera's capture session to be configured and to differ from the one given. */
  static Object nextSession(Camera2Container camera, Object previous) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      Object session = field(camera, Camera2Container.class, "cameraCaptureSession");
      // Compared by identity: while there is no session, or it is still the previous one, the loop
      // keeps polling every 10 ms.
      if (session != null && session != previous) {
        return session;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no capture session was configured");
  }

  static Camera2Container camera(GazeTracker tracker) {
    return (Camera2Container) field(tracker, GazeTrackerCore.class, "cameraContainer");
  }

  /**
   * Hands the tracker's camera the next frame, one frame time after the last, with a dark square
   * around each point (x, y) given in pixels.
   */
  void frame(GazeTracker tracker, int... spots) throws Exception {
    // Advancing first keeps timestamps strictly increasing across all trackers of this device.
    sensorTime += FRAME_NANOS;
    ImageReader reader = mock(ImageReader.class);
    // A mocked reader whose acquireNextImage returns the new frame; the listener is then called on
    // the test thread.
    when(reader.acquireNextImage()).thenReturn(new TestImage(sensorTime, spots));
    ((ImageReader.OnImageAvailableListener) field(camera(tracker), Camera2Container.class,
        "onImageAvailableListener")).onImageAvailable(reader);
  }

  /**
   * A YUV_420_888 frame: a light grey Y plane with dark squares, and neutral chroma planes.
   */
  static class TestImage extends Image {
    private final long timestamp;
    private final Plane[] planes;

    TestImage(long timestamp, int... spots) {
      this.timestamp = timestamp;
      byte[] luma = new byte[WIDTH * HEIGHT];
      java.util.Arrays.fill(luma, (byte) 200);
      // Spots come in x, y pairs, so an odd count throws ArrayIndexOutOfBoundsException; each
      // square spans x−4 to x+3 and y−4 to y+3, so a y below 4 or above 476 indexes outside the
      // array.
      for (int i = 0; i < spots.length; i += 2) {
        for (int y = spots[i + 1] - 4; y < spots[i + 1] + 4; y++) {
          for (int x = spots[i] - 4; x < spots[i] + 4; x++) {
            luma[y * WIDTH + x] = 10;
          }
        }
      }
      // Each chroma plane is a quarter of the luma size, 320 × 240 = 76800 bytes; U and V share
      // this one array, filled with 128.
      byte[] chroma = new byte[WIDTH * HEIGHT / 4];
      java.util.Arrays.fill(chroma, (byte) 128);
      // Planar layout: pixel stride 1 everywhere, row stride 640 for luma and 320 for chroma.
      planes = new Plane[] {plane(luma, WIDTH), plane(chroma, WIDTH / 2), plane(chroma, WIDTH / 2)};
    }

    private static Plane plane(byte[] data, int rowStride) {
      return new Plane() {
        @Override public int getRowStride() {
          return rowStride;
        }

        @Override public int getPixelStride() {
          return 1;
        }

        @Override public ByteBuffer getBuffer() {
          // A fresh wrap on each call starts at position 0, so every reader begins at the plane's
          // first byte.
          return ByteBuffer.wrap(data);
        }
      };
    }

    @Override public int getFormat() {
      return ImageFormat.YUV_420_888;
    }

    @Override public int getWidth() {
      return WIDTH;
    }

    @Override public int getHeight() {
      return HEIGHT;
    }

    @Override public long getTimestamp() {
      return timestamp;
    }

    @Override public int getTransform() {
      return 0;
    }

    @Override public int getScalingMode() {
      return 0;
    }

    @Override public Plane[] getPlanes() {
      return planes;
    }

    @Override public void close() {
    }
  }
}
