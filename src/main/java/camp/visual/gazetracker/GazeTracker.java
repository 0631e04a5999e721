/*
 * Concrete tracker over GazeTrackerCore: initGazeTracker builds one with the core's default thread
 * count and GPU setting, and the core reports the outcome through onInitialize, which passes the
 * tracker and error type to the caller's GazeInitCallback. No method returns the object, so the
 * caller must keep whatever onInitialized hands it. deinitGazeTracker releases it through the
 * core. The remaining hooks are empty, so this class adds no behaviour to tracking, calibration or
 * lifecycle events.
 */
package camp.visual.gazetracker;

import android.content.Context;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import camp.visual.gazetracker.callback.GazeInitCallback;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.constant.UserStatusOption;
import camp.visual.gazetracker.gaze.GazeInfo;

/**
 * The gaze tracker that apps use. It is made by initGazeTracker, which reports it through the
 * caller's GazeInitCallback, and released by deinitGazeTracker.
 */
public class GazeTracker extends GazeTrackerCore {

  private GazeTracker(@NonNull Context context, @Nullable String licenseKey,
      @NonNull GazeInitCallback callback, @Nullable UserStatusOption userStatusOption) {
    // Thread count and GPU use are not offered to callers: every tracker made here uses the core's
    // defaults.
    super(context, licenseKey, DEFAULT_THREAD_COUNT, DEFAULT_USE_GPU, callback, userStatusOption);
  }

  /**
   * Creates a tracker; callback.onInitialized gets it, or null and the reason it failed.
   */
  public static void initGazeTracker(@NonNull Context context, @Nullable String licenseKey,
      @NonNull GazeInitCallback callback, @Nullable UserStatusOption userStatusOption) {
    // The new object is not stored here; until onInitialized runs, nothing outside the core refers
    // to it.
    new GazeTracker(context, licenseKey, callback, userStatusOption);
  }

  /**
   * Closes the camera and releases the library; later calls on the tracker throw
   * IllegalStateException.
   */
  public static void deinitGazeTracker(GazeTracker gazeTracker) {
    // A null argument throws NullPointerException before anything is released.
    gazeTracker.release();
  }

  /**
   * On failure the tracker may be null; the cast passes null through unchanged.
   */
  @Override
  protected void onInitialize(GazeTrackerCore gazeTracker, InitializationErrorType error,
      GazeInitCallback callback) {
    // Also called from the core's constructor, when the camera permission is missing.
    callback.onInitialized((GazeTracker) gazeTracker, error);
  }

  @Override
  protected void onSetGazeDataTracking(GazeInfo rawData, long timestamp, PointF gazePoint,
      long moveDuration, PointF movePoint) {
  }

  @Override
  protected void onSetGazeDataNotTracking(GazeInfo rawData, long timestamp, long moveDuration) {
  }

  @Override
  protected void onCalibrationProgress(float progress) {
  }

  @Override
  protected void onCalibrationNextPoint(float nextX, float nextY) {
  }

  @Override
  protected void onCalibrationFinished(double[] calibrationData) {
  }

  @Override
  protected void onGazeTrackerInit(Context context) {
  }

  @Override
  protected void onStartTracking() {
  }

  @Override
  protected void onStopTracking() {
  }

  @Override
  protected void onStartCalibration(boolean isStarted) {
  }

  @Override
  protected void onStopCalibration() {
  }

  @Override
  protected void onGazeTrackerRelease() {
  }
}
