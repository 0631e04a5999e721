/*
 * Stand-in for the maker's gaze engine (camp.visual.libgaze), which can't be had here. It is no
 * rebuild of that engine: it computes all it reports from the frames it is given, with a plain
 * model of its own.
 */
package camp.visual.libgaze;

import android.content.Context;
import android.util.SizeF;

import camp.visual.libgaze.calibration.CalibrationHelper;
import camp.visual.libgaze.callbacks.ILibCalibrationCallback;
import camp.visual.libgaze.callbacks.ILibGazeCallback;
import camp.visual.libgaze.callbacks.ILibGazeInitializationCallback;
import camp.visual.libgaze.callbacks.ILibUserStatusCallback;
import camp.visual.libgaze.camera.CameraConfig;
import camp.visual.libgaze.constant.LibUserStatusOption;

/**
 * The gaze engine. The eye feature of a frame is the centroid of its Y plane's dark pixels, over
 * the frame's width and height; the gaze point, in camera coordinates, is x = a*u + b and
 * y = c*v + d, spread over the camera's field of view until a calibration fits a to d.
 */
public class Gaze {
  private static final String VERSION_NAME = "1.0.0";
  private static final int ERROR_NONE = 0;

  private static final int TRACKING_SUCCESS = 0;
  private static final int TRACKING_FAIL = 1;
  private static final int EYE_MOVEMENT_FIXATION = 0;
  private static final int EYE_MOVEMENT_MOVE = 1;
  private static final float NOT_TRACKING = -1001f;

  private static final int DARK_THRESHOLD = 50;
  private static final float FACE_DISTANCE_MM = 300f;
  private static final float FIXATION_RADIUS_MM = 10f;
  private static final int SAMPLES_PER_TARGET = 10;
  private static final long DROWSINESS_MS = 1000;

  private final ILibGazeCallback gazeCallback;
  private final ILibCalibrationCallback calibrationCallback;
  private final ILibUserStatusCallback userStatusCallback;
  private final LibUserStatusOption userStatusOption;
  private boolean released = false;

  // The gaze map: x = a*u + b, y = c*v + d.
  private double a;
  private double b;
  private double c;
  private double d;

  private int trackingFps = 30;
  private long lastFrameTime = -1;

  // The current fixation; none while fixationCount is 0.
  private float fixationX;
  private float fixationY;
  private int fixationCount = 0;
  private long fixationStart;

  // The calibration in progress; none while targets is null.
  private float[][] targets;
  private double[][] featureSums;
  private int targetIndex;
  private int samples;
  private boolean collecting;

  private float[] attentionRegion;
  private int attentionInterval = 30;
  private long attentionBegin = -1;
  private int attentionFrames;
  private int attentionHits;
  private float attentionScore;

  private int maxDarkPixels;
  private long closedSince = -1;
  private boolean drowsy = false;

  private Gaze(CameraConfig config, ILibGazeCallback gazeCallback,
      ILibCalibrationCallback calibrationCallback, ILibUserStatusCallback userStatusCallback,
      LibUserStatusOption userStatusOption) {
    this.gazeCallback = gazeCallback;
    this.calibrationCallback = calibrationCallback;
    this.userStatusCallback = userStatusCallback;
    this.userStatusOption = userStatusOption;
    // The field of view on the screen's plane for a face 300 mm away, mirrored in x for a front
    // camera.
    SizeF sensorSize = config.getSensorSize();
    float viewWidth = sensorSize.getWidth() / config.getFocalLength() * FACE_DISTANCE_MM;
    float viewHeight = sensorSize.getHeight() / config.getFocalLength() * FACE_DISTANCE_MM;
    a = -viewWidth;
    b = viewWidth / 2;
    c = viewHeight;
    d = -viewHeight / 2;
  }

  public static String getVersionName() {
    return VERSION_NAME;
  }

  public static CalibrationHelper loadCalibrationHelper(Context context) {
    return new CalibrationHelper(context);
  }

  /**
   * Asks the licence server, then calls back with a new engine, or with null and the server's
   * code.
   */
  public static void initGaze(Context context, CameraConfig config,
      ILibGazeInitializationCallback initializationCallback, ILibGazeCallback gazeCallback,
      ILibCalibrationCallback calibrationCallback, ILibUserStatusCallback userStatusCallback,
      String licenseKey, LibUserStatusOption userStatusOption, int threadCount) {
    int error = LicenseServer.verify(context, licenseKey);
    if (error != ERROR_NONE) {
      initializationCallback.onInitialize(null, error);
      return;
    }
    initializationCallback.onInitialize(new Gaze(config, gazeCallback, calibrationCallback,
        userStatusCallback, userStatusOption), ERROR_NONE);
  }

  /**
   * Stops the engine; its later frames and calibrations do nothing.
   */
  public static void deinitGaze(Gaze gaze) {
    synchronized (gaze) {
      gaze.released = true;
      gaze.targets = null;
    }
  }

  public synchronized void setTrackingFPS(int fps) {
    trackingFps = fps;
  }

  /**
   * Processes a frame unless it comes less than 1000/fps ms after the last processed one.
   */
  public synchronized void addFrame(long timestamp, byte[] buffer, int width, int height,
      int colorFormat) {
    if (released || (lastFrameTime >= 0 && timestamp - lastFrameTime < 1000 / trackingFps)) {
      return;
    }
    lastFrameTime = timestamp;

    long sumX = 0;
    long sumY = 0;
    int darkLeft = 0;
    int darkRight = 0;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        if ((buffer[row * width + col] & 0xff) < DARK_THRESHOLD) {
          sumX += col;
          sumY += row;
          if (col < width / 2) {
            darkLeft++;
          } else {
            darkRight++;
          }
        }
      }
    }
    int dark = darkLeft + darkRight;
    if (dark == 0) {
      gazeCallback.onGaze(timestamp, NOT_TRACKING, NOT_TRACKING, NOT_TRACKING, NOT_TRACKING, 0,
          TRACKING_FAIL, EYE_MOVEMENT_FIXATION);
      updateUserStatus(timestamp, false, 0, 0, darkLeft, darkRight);
      return;
    }
    float u = sumX / (float) dark / width;
    float v = sumY / (float) dark / height;
    float x = (float) (a * u + b);
    float y = (float) (c * v + d);

    boolean moved = fixationCount > 0
        && Math.hypot(x - fixationX, y - fixationY) > FIXATION_RADIUS_MM;
    if (fixationCount == 0 || moved) {
      fixationCount = 0;
      fixationStart = timestamp;
    }
    fixationX = (fixationX * fixationCount + x) / (fixationCount + 1);
    fixationY = (fixationY * fixationCount + y) / (fixationCount + 1);
    fixationCount++;
    gazeCallback.onGaze(timestamp, x, y, fixationX, fixationY, timestamp - fixationStart,
        TRACKING_SUCCESS, moved ? EYE_MOVEMENT_MOVE : EYE_MOVEMENT_FIXATION);

    updateUserStatus(timestamp, true, x, y, darkLeft, darkRight);
    collectSample(u, v);
  }

  /**
   * Starts a calibration over a region in camera coordinates, with 1, 5 or 9 targets, and
   * announces the first target.
   */
  public synchronized void startCalibration(float left, float top, float right, float bottom,
      int mode, int criteria) {
    if (released) {
      return;
    }
    float insetX = (right - left) / 10;
    float insetY = (bottom - top) / 10;
    float[] xs = {left + insetX, (left + right) / 2, right - insetX};
    float[] ys = {top + insetY, (top + bottom) / 2, bottom - insetY};
    if (mode == 1) {
      targets = new float[][] {{xs[1], ys[1]}};
    } else if (mode == 9) {
      targets = new float[9][];
      for (int i = 0; i < 9; i++) {
        targets[i] = new float[] {xs[i % 3], ys[i / 3]};
      }
    } else {
      targets = new float[][] {{xs[1], ys[1]}, {xs[0], ys[0]}, {xs[2], ys[0]}, {xs[0], ys[2]},
          {xs[2], ys[2]}};
    }
    featureSums = new double[targets.length][2];
    targetIndex = 0;
    samples = 0;
    collecting = false;
    calibrationCallback.onCalibrationNextPoint(targets[0][0], targets[0][1]);
  }

  /**
   * Takes the next tracked frames' features for the current target.
   */
  public synchronized void startCollectSamples() {
    collecting = targets != null;
  }

  /**
   * Ends a calibration unfinished; the map in use stays.
   */
  public synchronized void stopCalibration() {
    targets = null;
    collecting = false;
  }

  /**
   * Uses a map that onCalibrationFinished gave: {a, b, c, d}.
   */
  public synchronized void setCalibrationData(double[] calibrationData) {
    a = calibrationData[0];
    b = calibrationData[1];
    c = calibrationData[2];
    d = calibrationData[3];
  }

  private void collectSample(float u, float v) {
    if (!collecting) {
      return;
    }
    featureSums[targetIndex][0] += u;
    featureSums[targetIndex][1] += v;
    samples++;
    calibrationCallback.onCalibrationProgress(
        (targetIndex * SAMPLES_PER_TARGET + samples) / (float) (targets.length * SAMPLES_PER_TARGET));
    if (samples < SAMPLES_PER_TARGET) {
      return;
    }
    collecting = false;
    samples = 0;
    targetIndex++;
    if (targetIndex < targets.length) {
      calibrationCallback.onCalibrationNextPoint(targets[targetIndex][0], targets[targetIndex][1]);
      return;
    }
    double[] xFit = fit(0, a);
    double[] yFit = fit(1, c);
    a = xFit[0];
    b = xFit[1];
    c = yFit[0];
    d = yFit[1];
    targets = null;
    calibrationCallback.onCalibrationFinished(new double[] {a, b, c, d});
  }

  /**
   * Least squares of target = slope * mean feature + intercept over the targets of one axis;
   * where the mean features don't vary (one target), only the intercept moves.
   *
   * @return {slope, intercept}
   */
  private double[] fit(int axis, double slope) {
    int n = targets.length;
    double meanFeature = 0;
    double meanTarget = 0;
    for (int i = 0; i < n; i++) {
      meanFeature += featureSums[i][axis] / SAMPLES_PER_TARGET / n;
      meanTarget += targets[i][axis] / (double) n;
    }
    double sxx = 0;
    double sxy = 0;
    for (int i = 0; i < n; i++) {
      double feature = featureSums[i][axis] / SAMPLES_PER_TARGET - meanFeature;
      sxx += feature * feature;
      sxy += feature * (targets[i][axis] - meanTarget);
    }
    if (sxx > 0) {
      slope = sxy / sxx;
    }
    return new double[] {slope, meanTarget - slope * meanFeature};
  }

  private void updateUserStatus(long timestamp, boolean tracked, float x, float y, int darkLeft,
      int darkRight) {
    if (userStatusOption == null) {
      return;
    }
    if (userStatusOption.isUseAttention()) {
      if (attentionBegin < 0) {
        attentionBegin = timestamp;
      } else if (timestamp - attentionBegin >= attentionInterval * 1000L) {
        attentionScore = attentionHits / (float) attentionFrames;
        userStatusCallback.onAttention(attentionBegin, timestamp, attentionScore);
        attentionBegin = timestamp;
        attentionFrames = 0;
        attentionHits = 0;
      }
      attentionFrames++;
      if (tracked && (attentionRegion == null
          || (attentionRegion[0] <= x && x <= attentionRegion[2]
          && attentionRegion[1] <= y && y <= attentionRegion[3]))) {
        attentionHits++;
      }
    }

    // An eye is closed when its half of the frame has no dark pixel.
    boolean leftClosed = darkLeft == 0;
    boolean rightClosed = darkRight == 0;
    boolean bothClosed = leftClosed && rightClosed;
    maxDarkPixels = Math.max(maxDarkPixels, darkLeft + darkRight);
    if (userStatusOption.isUseBlink()) {
      float openness = maxDarkPixels == 0 ? 0 : (darkLeft + darkRight) / (float) maxDarkPixels;
      userStatusCallback.onBlink(timestamp, leftClosed, rightClosed, bothClosed, openness);
    }
    if (userStatusOption.isUseDrowsiness()) {
      if (!bothClosed) {
        closedSince = -1;
        if (drowsy) {
          drowsy = false;
          userStatusCallback.onDrowsiness(timestamp, false);
        }
      } else if (closedSince < 0) {
        closedSince = timestamp;
      } else if (!drowsy && timestamp - closedSince >= DROWSINESS_MS) {
        drowsy = true;
        userStatusCallback.onDrowsiness(timestamp, true);
      }
    }
  }

  public synchronized void setAttentionRegion(float left, float top, float right, float bottom) {
    attentionRegion = new float[] {left, top, right, bottom};
  }

  /**
   * @return the region as {left, top, right, bottom}, or an empty array when none is set
   */
  public synchronized float[] getAttentionRegion() {
    return attentionRegion == null ? new float[0] : attentionRegion.clone();
  }

  public synchronized void removeAttentionRegion() {
    attentionRegion = null;
  }

  public synchronized void setAttentionInterval(int interval) {
    attentionInterval = interval;
  }

  public synchronized float getAttentionScore() {
    return attentionScore;
  }
}
