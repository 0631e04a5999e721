/*
 * Wraps a native gaze-tracking library and the device camera behind one abstract tracker whose
 * subclass receives every result through protected hooks. The constructor checks camera
 * permission, loads a calibration helper, starts two handler threads and posts initGaze to the
 * life thread; initGaze builds the camera container and hands four library callbacks to
 * Gaze.initGaze. Camera frames flow from cameraCallback into gaze.addFrame, and gaze results come
 * back through libGazeCallback, are reposted to the gaze thread, wrapped in GazeInfo and sent to
 * the subclass hooks and the user's callbacks. Teardown moves currentReleaseState from
 * RELEASE_NONE to RELEASE_TRY to RELEASE_DONE under a fair lock. Once the state is RELEASE_DONE,
 * isAvailable throws.
 */
package camp.visual.gazetracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.TextureView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import camp.visual.gazetracker.callback.CalibrationCallback;
import camp.visual.gazetracker.callback.GazeCallback;
import camp.visual.gazetracker.callback.GazeInitCallback;
import camp.visual.gazetracker.callback.GazeTrackerCallback;
import camp.visual.gazetracker.callback.ImageCallback;
import camp.visual.gazetracker.callback.StatusCallback;
import camp.visual.gazetracker.callback.UserStatusCallback;
import camp.visual.gazetracker.camera.Camera2Container;
import camp.visual.gazetracker.camera.CameraCallback;
import camp.visual.gazetracker.camera.CameraStatusCallback;
import camp.visual.gazetracker.constant.AccuracyCriteria;
import camp.visual.gazetracker.constant.CalibrationModeType;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.constant.StatusErrorType;
import camp.visual.gazetracker.constant.UserStatusOption;
import camp.visual.gazetracker.debug.DebugLogger;
import camp.visual.gazetracker.device.CameraPosition;
import camp.visual.gazetracker.gaze.GazeInfo;
import camp.visual.libgaze.Gaze;
import camp.visual.libgaze.calibration.CalibrationHelper;
import camp.visual.libgaze.callbacks.ILibCalibrationCallback;
import camp.visual.libgaze.callbacks.ILibGazeCallback;
import camp.visual.libgaze.callbacks.ILibGazeInitializationCallback;
import camp.visual.libgaze.callbacks.ILibUserStatusCallback;
import camp.visual.libgaze.camera.CameraConfig;
import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.constant.LibUserStatusOption;
import camp.visual.libgaze.image.VCImage;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public abstract class GazeTrackerCore {
  private static final String TAG = GazeTrackerCore.class.getSimpleName();

  // Thread for init and release.
  private HandlerThread lifeThread = new HandlerThread("lifeThread2");
  /**
   * Bound to lifeThread's looper in the constructor; initGaze and the deferred releaseGazeTracker
   * both run here, so they execute in post order.
   */
  private Handler lifeHandler;
  // Thread for Gaze process.
  private HandlerThread gazeHandlerThread = new HandlerThread("gazeThread", -1);
  /**
   * Serializes gaze results, user-status events and device-meta changes on one thread; its thread
   * is created with priority -1, one step more favorable than the default 0.
   */
  private Handler gazeHandler;

  private Context context;
  private Camera2Container cameraContainer;
  /**
   * Set true only by cameraCallback.onOpened and false on close, error, disconnect or
   * releaseCamera, so it trails startStream and stopStream asynchronously.
   */
  private boolean isCameraOpened = false;

  /**
   * Passed to the subclass onInitialize once the library reports its result; removeCallbacks
   * clears it.
   */
  private GazeInitCallback gazeInitCallback;
  private GazeCallback gazeCallback;
  private UserStatusCallback userStatusCallback;
  private CalibrationCallback calibrationCallback;
  private ImageCallback imageCallback;
  private StatusCallback statusCallback;

  // Configurable default values
  protected static final int DEFAULT_THREAD_COUNT = 3;
  protected static final boolean DEFAULT_USE_GPU = false;

  /**
   * Null until library init succeeds and null again after releaseGazeTracker; isInitialized is
   * just this null test.
   */
  private Gaze gaze;
  /**
   * Converts coordinates between screen and camera space and holds the DeviceMeta that
   * selectCameraPosition replaces.
   */
  private CalibrationHelper calibrationHelper;

  // 선택된 카메라 위치 index
  private int selectIdx = 0;

  // 카메라 위치 정보 목록
  private ArrayList<CameraPosition> cameraPositions;

  /**
   * Release moves only forward: NONE while usable, TRY once release() has begun, DONE after
   * releaseGazeTracker finishes on the life thread.
   */
  private static final int RELEASE_NONE = 0;
  private static final int RELEASE_TRY = 1;
  private static final int RELEASE_DONE = 2;

  private int currentReleaseState = RELEASE_NONE;
  /**
   * Fair lock so that concurrent release() calls are queued and only the first sees RELEASE_NONE.
   */
  private ReentrantLock lock = new ReentrantLock(true);
  /**
   * True from a successful startCalibration until stopCalibration or the library's
   * onCalibrationFinished.
   */
  private boolean calibrating = false;

  /**
   * API 버전 반환
   *
   * @return
   */
  public static String getVersionName() {
    return Gaze.getVersionName();
  }

  /**
   * Receives the init result; on any failure the tracker argument is null and error names the
   * cause.
   */
  protected abstract void onInitialize(GazeTrackerCore gazeTracker, InitializationErrorType error,
                              GazeInitCallback callback);

  // 유효한 시선 데이터가 들어오면 콜백 실행
  protected abstract void onSetGazeDataTracking(
          GazeInfo rawData, long timestamp, PointF gazePoint, long move_duration, PointF move_point);

  // tracking 실패도 콜백 실행
  protected abstract void onSetGazeDataNotTracking(GazeInfo rawData, long timestamp, long move_duration);

  protected abstract void onCalibrationProgress(float progress);

  protected abstract void onCalibrationNextPoint(float next_x, float next_y);

  protected abstract void onCalibrationFinished(double[] calibrationData);

  // 시선 라이브러리 초기화 콜백 구현
  private ILibGazeInitializationCallback libGazeInitializationCallback = new ILibGazeInitializationCallback() {
    @Override
    public void onInitialize(Gaze gaze, int error) {
      if (gaze != null) {
        GazeTrackerCore.this.gaze = gaze;

        DeviceMeta meta = calibrationHelper.getDeviceMeta();

        cameraPositions = new ArrayList<>();

        // A default meta yields an empty list, so isDeviceFound returns false until
        // addCameraPosition supplies one.
        if (!meta.isDefault()) { // Known device: register its camera position
          cameraPositions.add(new CameraPosition(Build.MANUFACTURER + "-"
                  + Build.MODEL, meta.getScreenOrigin().x, meta.getScreenOrigin().y, meta.getCameraOnLongerAsix()));
        }

        DebugLogger.i(TAG, "init success");
        GazeTrackerCore.this.onInitialize(GazeTrackerCore.this, InitializationErrorType.ERROR_NONE, gazeInitCallback);
      } else {
        DebugLogger.i(TAG, "init fail " + error);
        InitializationErrorType returnError = InitializationErrorType.fromLibGazeError(error);

        GazeTrackerCore.this.onInitialize(null, returnError, gazeInitCallback);
        // Release follows the failure report, so the subclass hook sees the error before teardown
        // begins.
        release();
      }
    }
  };

  /**
   * Timestamp of the last processed gaze sample, -1 before the first; it is read only by
   * onGazeLogging.
   */
  private long befTimestamp = -1;
  private ILibGazeCallback libGazeCallback = new ILibGazeCallback() {
      // Logs the gap since the previous sample. With a previous 1000 and a current 1033, duration
      // is 33 and gets logged. Gaps of 1000 or more, and the first sample, are not logged. A
      // coordinate of -1001f is logged as not tracking.
      private void onGazeLogging(long timestamp, float x, float y, long move_duration, float move_x, float move_y, int move_state){
        long duration = -1;
        if(befTimestamp != -1){
          duration = timestamp - befTimestamp;
        }

        DebugLogger.i(TAG, "chk onGaze2 tracking duration: " + x +  "," + y + " , " + move_state + "," + move_duration);
        if (duration != -1 && duration < 1000) {
          if (x == -1001f || y == -1001f) {
            DebugLogger.w(TAG, "chk onGaze not tracking duration: " + duration + " at " + timestamp);
          } else {
            DebugLogger.i(TAG, "chk onGaze tracking2 duration: " + duration + " at " + timestamp);
          }
        }
      }

    @Override
    public void onGaze(
        long timestamp,
        float x,
        float y,
        float move_x,
        float move_y,
        long move_duration,
        int eye_tracking_state,
        int eye_move_state) {

      // Moves processing off the library's calling thread onto gazeHandler, so subclass and user
      // callbacks always see samples in order on one thread.
      gazeHandler.post(new Runnable() {
        @Override
        public void run() {
          // Skips samples while still uninitialized or once release has begun (RELEASE_TRY).
          if (!isAvailable()) {
            return;
          }

          onGazeLogging(timestamp, x, y, move_duration, move_x, move_y, eye_move_state);

          GazeInfo gazeData = new GazeInfo(calibrationHelper, timestamp, x, y, eye_tracking_state,
                  move_x, move_y, eye_move_state);

          // GazeInfo.isValid decides the route: valid samples carry the gaze and movement points,
          // invalid ones only timing.
          if (gazeData.isValid()) {
            onSetGazeDataTracking(gazeData, timestamp, gazeData.gazePoint, move_duration, gazeData.movementPoint);
          } else {
            onSetGazeDataNotTracking(gazeData, timestamp, move_duration);
          }

          // The user's GazeCallback gets every sample, valid or not, after the subclass hook.
          if (gazeCallback != null) {
            gazeCallback.onGaze(gazeData);
          }

          // Updated only after dispatch, so the next sample's logged duration is measured from
          // this one.
          befTimestamp = timestamp;
        }
      });
    }
  };

  // 실시간 보정 콜백 구현
  private ILibCalibrationCallback libCalibrationCallback = new ILibCalibrationCallback() {
    @Override
    public void onCalibrationProgress(float progress) {
      DebugLogger.d(TAG, "onCalibrationProgress");

      if (calibrationCallback != null) {
        calibrationCallback.onCalibrationProgress(progress);
      }

      GazeTrackerCore.this.onCalibrationProgress(progress);
    }

    @Override
    public void onCalibrationNextPoint(float next_x, float next_y) {
      DebugLogger.d(TAG, "onCalibrationNextPoint");

      // The library gives the next target in camera space; it is converted to screen pixels before
      // either listener sees it.
      PointF px = calibrationHelper.modifyCamera2Screen(new PointF(next_x, next_y));
      if (calibrationCallback != null) {
        calibrationCallback.onCalibrationNextPoint(px.x, px.y);
      }

      GazeTrackerCore.this.onCalibrationNextPoint(px.x, px.y);
    }

    @Override
    public void onCalibrationFinished(double[] calibrationData) {
      DebugLogger.i(TAG, "onCalibrationFinished");
      // Cleared before notifying, so isCalibrating already returns false inside both completion
      // handlers.
      calibrating = false;

      if (calibrationCallback != null) {
        calibrationCallback.onCalibrationFinished(calibrationData);
      }

      GazeTrackerCore.this.onCalibrationFinished(calibrationData);
    }
  };

  // 사용자 상태 콜백 구현
  private ILibUserStatusCallback libUserStatusCallback = new ILibUserStatusCallback() {
    @Override
    public void onAttention(long timestamp_begin, long timestamp_end, float score) {
      // The early null check avoids posting when nobody listens; the runnable checks again because
      // the callback may be removed before it runs.
      if (userStatusCallback == null) {
        return;
      }

      gazeHandler.post(new Runnable() {
        @Override
        public void run() {
          if (userStatusCallback != null) {
            userStatusCallback.onAttention(timestamp_begin, timestamp_end, score);
          }
        }
      });
    }

    @Override
    public void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink,
                        float eyeOpenness) {
      if (userStatusCallback == null) {
        return;
      }

      gazeHandler.post(new Runnable() {
        @Override
        public void run() {
          if (userStatusCallback != null) {
            userStatusCallback.onBlink(timestamp, isBlinkLeft, isBlinkRight, isBlink, eyeOpenness);
          }
        }
      });
    }

    @Override
    public void onDrowsiness(long timestamp, boolean isDrowsiness) {
      if (userStatusCallback == null) {
        return;
      }

      gazeHandler.post(new Runnable() {

        @Override
        public void run() {
          if (userStatusCallback != null) {
            userStatusCallback.onDrowsiness(timestamp, isDrowsiness);
          }
        }
      });
    }
  };

  // 카메라 상태 콜백 구현
  private CameraStatusCallback cameraStatusCallback = new CameraStatusCallback() {
    // Translates camera lifecycle events into StatusCallback calls: open becomes onStarted; close,
    // error and disconnect become onStopped with ERROR_NONE, ERROR_CAMERA_START and
    // ERROR_CAMERA_INTERRUPT.
    @Override
    public void onCameraOpen() {
      DebugLogger.i(TAG, "onCameraOpened");
      if (statusCallback != null) {
        statusCallback.onStarted();
      }
    }

    @Override
    public void onCameraClose() {
      DebugLogger.i(TAG, "onCameraClose");
      if (statusCallback != null) {
        statusCallback.onStopped(StatusErrorType.ERROR_NONE);
      }
    }

    @Override
    public void onCameraError() {
      DebugLogger.i(TAG, "onCameraError");
      if (statusCallback != null) {
        statusCallback.onStopped(StatusErrorType.ERROR_CAMERA_START);
      }
    }

    @Override
    public void onCameraDisconnect() {
      DebugLogger.i(TAG, "onCameraDisconnect");
      if (statusCallback != null) {
        statusCallback.onStopped(StatusErrorType.ERROR_CAMERA_INTERRUPT);
      }
    }
  };

  /**
   * Two early exits report failure at once: no camera permission gives ERROR_CAMERA_PERMISSION and
   * clears context, and a null helper gives AUTH_SERVER_ERROR. In both cases no thread starts and
   * no handler exists. Otherwise init finishes later through libGazeInitializationCallback, and
   * onGazeTrackerInit runs before that result arrives.
   */
  protected GazeTrackerCore(@NonNull Context context, @Nullable String licenseKey,
                            @IntRange(from = 1, to = 8) int threadCount, boolean isUseGpu,
                            @NonNull GazeInitCallback gazeInitCallback, @Nullable UserStatusOption userStatusOption) {
    this.context = context;

    if (!isGrantedPermissions(Manifest.permission.CAMERA)) {
      onInitialize(null, InitializationErrorType.ERROR_CAMERA_PERMISSION, gazeInitCallback);
      this.context = null;
      return;
    }

    // Needed before initGaze, which reads its DeviceMeta to configure the camera.
    calibrationHelper = camp.visual.libgaze.Gaze.loadCalibrationHelper(context);

    if (calibrationHelper == null) {
      onInitialize(null, InitializationErrorType.AUTH_SERVER_ERROR, gazeInitCallback);
      return;
    }

    setGazeInitCallback(gazeInitCallback);

    // Each thread is started before getLooper is called, because an unstarted HandlerThread has no
    // looper to give.
    lifeThread.start();
    lifeHandler = new Handler(lifeThread.getLooper());

    gazeHandlerThread.start();
    gazeHandler = new Handler(gazeHandlerThread.getLooper());

    // Library init is posted to the life thread so the constructor returns without waiting for it.
    lifeHandler.post(new Runnable() {
      @Override
      public void run() {
        GazeTrackerCore.this.initGaze(licenseKey, threadCount, userStatusOption);
      }
    });

    onGazeTrackerInit(context);
  }

  protected abstract void onGazeTrackerInit(Context context);

  /**
   * Below API 23 there are no runtime permissions, so it grants everything. SYSTEM_ALERT_WINDOW is
   * checked through canDrawOverlays because it is not a runtime permission. The first denied
   * permission returns false.
   */
  private boolean isGrantedPermissions(String... permissions) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }

    for (String p : permissions) {
      if (p.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
        if (!Settings.canDrawOverlays(context)) {
          return false;
        }
      } else {
        if (context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Runs on the life thread. It creates a preview-less camera container whose config goes to the
   * library and copies each enabled flag of UserStatusOption into a LibUserStatusOption. A null
   * option passes null.
   */
  private void initGaze(String licenseKey, int threadCount, @Nullable UserStatusOption userStatusOption) {
    CameraConfig config = initCamera(null, calibrationHelper.getDeviceMeta());

    LibUserStatusOption uOption = null;

    if (userStatusOption != null) {
      uOption = new LibUserStatusOption();
      if (userStatusOption.isUseAttention()) {
        uOption.useAttention();
      }
      if (userStatusOption.isUseBlink()) {
        uOption.useBlink();
      }
      if (userStatusOption.isUseDrowsiness()) {
        uOption.useDrowsiness();
      }
    }

    // 시선 라이브러리 초기화
    Gaze.initGaze(context, config,
            libGazeInitializationCallback,
            libGazeCallback,
            libCalibrationCallback,
            libUserStatusCallback,
            licenseKey,
            uOption,
            threadCount);
  }


  private boolean isInitialized() {
    return gaze != null;
  }

  /**
   * Three outcomes: true when initialized and not releasing, an IllegalStateException after
   * release has completed, and false before init succeeds or while release is pending.
   */
  private boolean isAvailable() {
    if (isInitialized() && currentReleaseState == RELEASE_NONE) {
      return true;
    }
    if (currentReleaseState == RELEASE_DONE) {
      throw new IllegalStateException("gazeTracker Released!!");
    }
    return false;
  }

  /**
   * Set multiple callback interface to Gazetracker
   *
   * @param callbacks
   */
  public void setCallbacks(GazeTrackerCallback... callbacks) {
    // Each argument goes to the first matching slot in the order gaze, user status, calibration,
    // image, status. An object implementing several interfaces fills only the first, and a later
    // argument of the same type overwrites an earlier one.
    if (!isAvailable()) {
      return;
    }

    for (GazeTrackerCallback callback : callbacks) {
      if (callback instanceof GazeCallback) {
        gazeCallback = (GazeCallback) callback;
      } else if (callback instanceof UserStatusCallback) {
        userStatusCallback = (UserStatusCallback) callback;
      } else if (callback instanceof CalibrationCallback) {
        calibrationCallback = (CalibrationCallback) callback;
      } else if (callback instanceof ImageCallback) {
        imageCallback = (ImageCallback) callback;
      } else if (callback instanceof StatusCallback) {
        statusCallback = (StatusCallback) callback;
      }
    }
  }

  private void setGazeInitCallback(GazeInitCallback initializationCallback) {
    gazeInitCallback = initializationCallback;
  }

  public void setCalibrationCallback(CalibrationCallback calibrationCallback) {
    if (!isAvailable()) {
      return;
    }

    this.calibrationCallback = calibrationCallback;
  }

  public void setGazeCallback(GazeCallback gazeCallback) {
    if (!isAvailable()) {
      return;
    }

    this.gazeCallback = gazeCallback;
  }

  public void setUserStatusCallback(UserStatusCallback userStatusCallback) {
    if (!isAvailable()) {
      return;
    }

    this.userStatusCallback = userStatusCallback;
  }

  public void setImageCallback(ImageCallback imageCallback) {
    if (!isAvailable()) {
      return;
    }

    this.imageCallback = imageCallback;
  }

  public void setStatusCallback(StatusCallback statusCallback) {
    if (!isAvailable()) {
      return;
    }

    this.statusCallback = statusCallback;
  }

  // 이하 콜백 삭제

  private void removeGazeInitCallback() {
    // The removers other than removeUserStatusCallback skip isAvailable, so they run even during
    // RELEASE_TRY, when releaseGazeTracker calls removeCallbacks.
    this.gazeInitCallback = null;
  }

  public void removeGazeCallback() {
    this.gazeCallback = null;
  }

  public void removeUserStatusCallback() {
    if (!isAvailable()) {
      return;
    }

    this.userStatusCallback = null;
  }

  public void removeCalibrationCallback() {
    this.calibrationCallback = null;
  }

  public void removeImageCallback() {
    this.imageCallback = null;
  }

  public void removeStatusCallback() {
    this.statusCallback = null;
  }

  /**
   * Clears the init, status, calibration, gaze and image callbacks; the user-status callback is
   * not among them.
   */
  public void removeCallbacks() {
    this.removeGazeInitCallback();
    this.removeStatusCallback();
    this.removeCalibrationCallback();
    this.removeGazeCallback();
    this.removeImageCallback();
  }

  /**
   * Start tracking. Camera is opening.
   */
  public void startTracking() {
    if (!isAvailable()) {
      return;
    }

    // isCameraOpened becomes true only when the camera reports open, so this guard reflects the
    // last confirmed camera state.
    if (isCameraOpened) {
      return;
    }

    cameraContainer.startStream();

    onStartTracking();
  }

  protected abstract void onStartTracking();

  /**
   * Stop tracking. Camera is closing Gaze processing is stop updating data.
   */
  public void stopTracking() {
    if (!isAvailable()) {
      return;
    }

    if (!isCameraOpened) {
      return;
    }

    // Ends any running calibration, firing onStopCalibration, before the camera stream stops.
    stopCalibration();

    if (cameraContainer != null) {
      cameraContainer.stopStream();
    }

    onStopTracking();
  }

  protected abstract void onStopTracking();

  /**
   * Return status of camera openation
   */
  public boolean isTracking() {
    if (!isAvailable()) {
      return false;
    }

    return isCameraOpened;
  }

  /**
   * Return status of calibration
   */
  public synchronized boolean isCalibrating() {
    if (!isAvailable()) {
      return false;
    }

    return calibrating;
  }

  /**
   * Set FPS limit
   * @param fps
   * only can set 1~30
   */
  public boolean setTrackingFPS(int fps) {
    if (!isAvailable()) {
      return false;
    }

    // Accepts 1 to 30 inclusive; 0 or 31 return false and leave the library's rate unchanged.
    if(fps <= 0 || fps > 30) {
      return false;
    }

    gaze.setTrackingFPS(fps);
    return true;
  }

  /**
   * Check if there is an existing device when initialization.<br>
   * A list of devices from CameraPosition.<br>
   * You can freely modify it if there is no device.
   * @return
   */
  public boolean isDeviceFound() {
    // True once the list holds at least one entry, whether from known device meta at init or from
    // addCameraPosition.
    if (cameraPositions == null || cameraPositions.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Add a camera position to the list; the list is created if it does not exist yet.<br>
   * A camera position is the camera location on the screen plane and whether the camera is on the long axis.
   * @param cameraPosition
   */
  public void addCameraPosition(CameraPosition cameraPosition) {
    // Only appends; neither the selection nor the helper's device meta changes until
    // selectCameraPosition is called.
    if (!isAvailable()) {
      return;
    }

    if (cameraPositions == null) {
      cameraPositions = new ArrayList<>();
    }
    cameraPositions.add(cameraPosition);
  }

  /** get List of CameraPosition data
   * @return
   */
  public ArrayList<CameraPosition> getCameraPositionList() {
    return cameraPositions;
  }

  /**
   * get a Selected CameraPosition data
   * @return
   */
  public CameraPosition getCameraPosition() {
    if (cameraPositions == null || cameraPositions.isEmpty()) {
      return null;
    }

    // Returns the entry at selectIdx, which starts at 0, so with a fresh list this is the first
    // entry.
    return cameraPositions.get(selectIdx);
  }

  /**
   * set a camera position of the selected device
   * @param idx
   * get from getCameraPositionList()
   */
  public void selectCameraPosition(int idx) {
    // Indices at or beyond the size are ignored. With two entries, idx 1 selects the second and
    // idx 2 changes nothing.
    if (cameraPositions == null || cameraPositions.isEmpty() || idx >= cameraPositions.size()) {
      return;
    }
    selectIdx = idx;
    CameraPosition position = cameraPositions.get(selectIdx);
    // The meta swap is posted to gazeHandler so it does not interleave with gaze processing that
    // reads calibrationHelper.
    gazeHandler.post(new Runnable() {
      @Override public void run() {
        calibrationHelper.changeDeviceMeta(new DeviceMeta(context,
            position.screenOriginX, position.screenOriginY, position.cameraOnLongerAxis));
      }
    });
  }

  /**
   * Start Calibration with screen region.
   *
   * @param mode      Select the fastest, quick, or precise calibration.
   * @param criteria  Set the pass criteria.
   * @param left      Region left.
   * @param top       Region top.
   * @param right     Region right.
   * @param bottom    Region bottom.
   * @return
   */
  public boolean startCalibration(CalibrationModeType mode, AccuracyCriteria criteria, float left,
  float top, float right, float bottom) {
    // The region is checked in screen coordinates, the flag is raised, and the rectangle is
    // converted to camera space before the library starts. Mode and criteria are turned into the
    // library's own values. It returns true after onStartCalibration(true).
    if (!isAvailable()) {
      return false;
    }

    if (!calibrationHelper.isRegionInWholeScreen(left, top, right, bottom)) {
      return false;
    }

    calibrating = true;

    RectF region = calibrationHelper.modifyScreen2Camera(left, top, right, bottom);

    gaze.startCalibration(region.left, region.top, region.right, region.bottom, mode.toMode(),
        criteria.toCalibrationCriteria());

    onStartCalibration(true);
    return true;
  }

  /**
   * Start Calibration with screen region.
   *
   * @param mode      Select the fastest, quick, or precise calibration.
   * @param left      Region left.
   * @param top       Region top.
   * @param right     Region right.
   * @param bottom    Region bottom.
   * @return
   */
  public boolean startCalibration(CalibrationModeType mode, float left, float top, float right, float bottom) {
    return startCalibration(mode, AccuracyCriteria.DEFAULT, left, top, right, bottom);
  }

  /**
   * Full range calibration of the screen.
   *
   * @param mode      Select the fastest, quick, or precise calibration.
   * @param criteria  Set the pass criteria.
   * @return
   */
  public boolean startCalibration(CalibrationModeType mode, AccuracyCriteria criteria) {
    // Full-screen variants take the region from the helper. The no-argument chain resolves to
    // DEFAULT mode and DEFAULT criteria over the whole screen.
    RectF screenRegion = calibrationHelper.getWholeScreenRegion();
    return startCalibration(mode, criteria, screenRegion.left, screenRegion.top, screenRegion.right,
        screenRegion.bottom);
  }

  /**
   * Full range calibration of the screen.
   *
   * @param criteria  Set the pass criteria.
   * @return
   */
  public boolean startCalibration(AccuracyCriteria criteria) {
    return startCalibration(CalibrationModeType.DEFAULT, criteria);
  }

  /**
   * Full range calibration of the screen.
   *
   * @param mode      Select the fastest, quick, or precise calibration.
   * @return
   */
  public boolean startCalibration(CalibrationModeType mode) {
    return startCalibration(mode, AccuracyCriteria.DEFAULT);
  }

  /**
   * Start Calibration with screen region.
   *
   * @param left      Region left.
   * @param top       Region top.
   * @param right     Region right.
   * @param bottom    Region bottom.
   * @return
   */
  public boolean startCalibration(float left, float top, float right, float bottom) {
    return startCalibration(CalibrationModeType.DEFAULT, left, top, right, bottom);
  }

  /**
   * Full range start calibration of the screen.
   * @return
   */
  public boolean startCalibration() {
    return startCalibration(CalibrationModeType.DEFAULT);
  }

  protected abstract void onStartCalibration(boolean isStarted);

  /**
   * Tells the library to begin gathering samples; it returns false only when the tracker is
   * unavailable.
   */
  public boolean startCollectSamples() {
    if (!isAvailable()) {
      return false;
    }

    gaze.startCollectSamples();
    return true;
  }

  public void stopCalibration() {
    if (!isAvailable()) {
      return;
    }

    // The library is stopped before the flag is cleared and the subclass is told.
    gaze.stopCalibration();
    calibrating = false;

    onStopCalibration();
  }

  protected abstract void onStopCalibration();

  /**
   * Accepts an array such as the one delivered by onCalibrationFinished and passes it straight to
   * the library.
   */
  public boolean setCalibrationData(double[] calibrationData) {
    if (!isAvailable()) {
      return false;
    }

    gaze.setCalibrationData(calibrationData);
    return true;
  }

  /**
   * Input TextureView to get camera Preview.
   *
   * @param cameraPreview to show frame
   */
  public boolean setCameraPreview(TextureView cameraPreview) {
    if (!isAvailable()) {
      return false;
    }

    // A null preview is still passed to the container, but the method then returns false; true
    // needs both a container and a preview.
    if (cameraContainer != null) {
      cameraContainer.setCameraPreview(cameraPreview);
      return cameraPreview != null;
    }
    return false;
  }

  /**
   * remove camera preview
   */
  public void removeCameraPreview() {
    if (!isAvailable()) {
      return;
    }

    if (cameraContainer != null) {
      cameraContainer.removeCameraPreview();
    }
  }

  /**
   * set The user's Attention region in the Screen
   *
   * @param left   Region left.
   * @param top    Region top.
   * @param right  Region right.
   * @param bottom Region bottom.
   */

  public void setAttentionRegion(float left, float top, float right, float bottom) {
    // Takes a screen rectangle and stores it in camera space; getAttentionRegion converts it back.
    RectF region = calibrationHelper.modifyScreen2Camera(left, top, right, bottom);
    gaze.setAttentionRegion(region.left, region.top, region.right, region.bottom);
  }

  /**
   * return The user's Attention region
   *
   * @return
   */
  public float[] getAttentionRegion() {
    // An empty array means no region, which returns null; otherwise the first four values are read
    // as left, top, right, bottom and mapped back to the screen.
    float[] region = gaze.getAttentionRegion();
    if (region.length > 0) {
      RectF regionPt =
          calibrationHelper.modifyCamera2Screen(region[0], region[1], region[2], region[3]);
      return new float[] { regionPt.left, regionPt.top, regionPt.right, regionPt.bottom };
    }
    return null;
  }

  /**
   * remove The user's Attention region set
   */
  void removeAttentionRegion() {
    gaze.removeAttentionRegion();
  }

  /**
   * set The user's Attention score interval
   *
   * @param interval
   */
  public void setAttentionInterval(int interval) {
    gaze.setAttentionInterval(interval);
  }

  /**
   * return The user's Attention score
   *
   * @return
   */
  public float getAttentionScore() {
    return gaze.getAttentionScore();
  }

  /**
   * Runs on the life thread in this order: deinit the library, clear callbacks, quit both threads
   * safely so messages already due still run, let the subclass release its parts, release the
   * helper, and only then mark RELEASE_DONE.
   */
  private void releaseGazeTracker() {

    if (isInitialized()) {
      Gaze.deinitGaze(gaze);
      gaze = null;
    }

    removeCallbacks();

    lifeThread.quitSafely();
    gazeHandlerThread.quitSafely();

    onGazeTrackerRelease();

    calibrationHelper.release();

    currentReleaseState = RELEASE_DONE;
  }

  // 카메라 및 프레임 처리 관련 종료
  protected abstract void onGazeTrackerRelease();

  /**
   * Check-and-set under the lock makes later calls return at once. The camera closes on the
   * caller's thread, and RELEASE_TRY makes isAvailable return false immediately. The rest of the
   * teardown is posted to the life thread behind any pending init.
   */
  protected void release() {
    lock.lock();

    try {
      if (currentReleaseState != RELEASE_NONE) {
        return;
      }

      // close cameraContainer
      releaseCamera();
      currentReleaseState = RELEASE_TRY;
      // destroy gaze
      lifeHandler.post(new Runnable() {
        @Override public void run() {
          releaseGazeTracker();
        }
      });
    } finally {
      lock.unlock();
    }
  }

  /**
   * The flag is cleared before destroy, so isTracking reads false even if no close event follows.
   */
  private void releaseCamera() {
    if (cameraContainer != null) {
      isCameraOpened = false;
      cameraContainer.destroy();
      cameraContainer = null;
    }
  }

  /**
   * initCamera and return CameraConfig.
   *
   * @param cameraPreview set null, if it isn't necessary.
   * @return CameraConfig
   */
  @SuppressLint("MissingPermission")
  private CameraConfig initCamera(TextureView cameraPreview, DeviceMeta deviceMeta) {
    if (cameraPreview != null) {
      cameraContainer = new Camera2Container(context, cameraPreview, deviceMeta);
    } else {
      cameraContainer = new Camera2Container(context, deviceMeta);
    }

    cameraContainer.setCameraCallback(cameraCallback);
    return cameraContainer.getCameraConfig();
  }

  /**
   * Bundles a score with its timestamp and a blink flag.
   */
  private static class GazeScore {
    public float gazeScore;
    public long timestamp;
    public boolean isBlink;

    public GazeScore(float gazeScore, long timestamp, boolean isBlink) {
      this.gazeScore = gazeScore;
      this.timestamp = timestamp;
      this.isBlink = isBlink;
    }
  }

  /**
   * Relays Camera2Container events: frames go to the image callback and then to the library, and
   * open, close, error and disconnect update isCameraOpened before being forwarded to
   * cameraStatusCallback.
   */
  private CameraCallback cameraCallback = new CameraCallback() {
    @Override
    public void onPreviewFrame(long time_stamp, VCImage image) {
      // Frames arriving before init finishes or after release has begun are dropped and never
      // reach the library.
      if (!isAvailable()) {
        return;
      }

      if (imageCallback != null) {
        imageCallback.onImage(time_stamp, image.getBuffer());
      }

      // The library receives the same buffer the image callback saw, along with its width, height
      // and color format.
      gaze.addFrame(time_stamp, image.getBuffer(), image.getWidth(), image.getHeight(), image.getColorFormat());
    }

    @Override
    public void onOpened() {
      DebugLogger.i(TAG, "cameraStatusCallback onCameraOpen");
      isCameraOpened = true;

      if (cameraStatusCallback != null) {
        cameraStatusCallback.onCameraOpen();
      }
    }

    @Override
    public void onSessionAborted() {
    }

    @Override
    public void onSessionConfigured() {
    }

    @Override
    public void onClosed() {
      DebugLogger.i(TAG, "cameraStatusCallback onClosed");
      isCameraOpened = false;

      if (cameraStatusCallback != null) {
        cameraStatusCallback.onCameraClose();
      }
    }

    @Override
    public void onError(int err) {
      DebugLogger.i(TAG, "cameraStatusCallback onError " + err);
      isCameraOpened = false;

      if (cameraStatusCallback != null) {
        cameraStatusCallback.onCameraError();
      }
    }

    @Override
    public void onDisconnect() {
      DebugLogger.i(TAG, "cameraStatusCallback onDisconnect ");
      isCameraOpened = false;

      if (cameraStatusCallback != null) {
        cameraStatusCallback.onCameraDisconnect();
      }
    }
  };
}
