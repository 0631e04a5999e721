/*
 * Wraps the Android camera2 API to stream frames from a front camera. Construction picks a front,
 * non-depth camera with YUV_420_888 output, builds a 640x480 ImageReader and a CameraConfig, and
 * starts two handler threads. startStream opens the device on the life-cycle thread; onOpened then
 * builds a capture session over the optional TextureView surface and the reader surface, and
 * onConfigured starts a repeating 30 fps request. Each reader frame is converted to a VCImage and
 * passed to CameraCallback with a wall-clock timestamp, while face results from completed captures
 * re-aim auto exposure at most every three seconds. Two locks guard the open, close and session
 * flags, and destroy tears everything down in a fixed order.
 */
package camp.visual.gazetracker.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import camp.visual.gazetracker.debug.DebugLogger;
import camp.visual.libgaze.camera.CameraConfig;
import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.image.VCImage;
import camp.visual.libgaze.image.jni.NativeImageConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Camera2Container {
    /** time value for calling requestVideo(with face parameter) to update ROI **/
    private final long FACE_REGION_UPDATE_TIME = 3 * 1000L;

    /**
     * Tag passed to every log call in this class.
     */
    private static final String TAG = Camera2Container.class.getSimpleName();

    /* default preview size */
    private static final int TARGET_PREVIEW_WIDTH = 640;
    private static final int TARGET_PREVIEW_HEIGHT = 480;
    /**
     * Holds the 640x480 default until setCameraParameter replaces it with the result of
     * getPreviewSize; it sizes the ImageReader, the preview buffer and the preview transform.
     */
    private Size previewSize = new Size(TARGET_PREVIEW_WIDTH, TARGET_PREVIEW_HEIGHT);

    /* preview image format **/
    private static final int IMAGE_FORMAT = ImageFormat.YUV_420_888;

    /**
     * Supplies per-device corrections to sensor orientation and sensor size in makeCameraConfig.
     */
    private DeviceMeta deviceMeta;

    /*CameraManager*/
    private CameraManager cameraManager;

    /*CameraDevice*/
    private CameraDevice cameraDevice;

    /*TextureView for displaying camera frame*/
    private TextureView cameraPreview = null;

    /*ImageReader for getting dataStream*/
    private ImageReader imageReader;

    /*surfaces for CaptureRequest*/
    private List<Surface> sessionSurfaces = null;

    /*CameraCallback*/
    private CameraCallback cameraCallback;

    /*camera work thread*/
    private HandlerThread cameraThread = new HandlerThread("CameraThread");

    /*camera work handler*/
    private Handler cameraHandler;

    /*life cycle work thread*/
    private HandlerThread lifeThread = new HandlerThread("CameraLifeThread");

    /*life cycle work handler*/
    private Handler lifeHandler;

    /*camera id*/
    private String cameraId;

    /*cameraStatus lock*/
    private final Object cameraStatusLock = new Object();

    /*sessionStatus*/
    private final Object sessionStatusLock = new Object();

    /*cameraStatus*/
    private boolean isCameraOpened = false;

    /*cameraStatus*/
    private boolean isCameraOpening = false;

    /*cameraStatus*/
    private boolean isCameraClosing = false;

    /*session status*/
    private boolean isSessionCreating = false;

    /**
     * Wall-clock start of the last openCamera call, used only to log how long opening and the
     * first repeating request took.
     */
    private long openCameraStartTime = 0;

    /**
     * Used as both ends of the auto-exposure target range, so the request asks for a fixed 30 fps
     * rather than a span.
     */
    private static final int FPS_DEFAULT = 30;

    private Rect pxArraySize;

    /**
     * Built once in setCameraParameter; stays null if no camera id was found or its
     * characteristics could not be read.
     */
    private CameraConfig cameraConfig;

    private NativeImageConverter imageConverter;

    private Context context;

    /**
     * With only a Context, no preview surface exists until setCameraPreview supplies a
     * TextureView, so the session then carries only the reader surface.
     */
    @RequiresPermission(value=android.Manifest.permission.CAMERA)
    public Camera2Container(Context context, DeviceMeta deviceMeta){
        super();
        DebugLogger.d(TAG, "life cycle CameraContainer(Context) " + this);
        init(context, deviceMeta);
    }

    /**
     * The preview is assigned after init, which is fine because init never touches cameraPreview;
     * the view is only read when a session is built after the camera opens.
     */
    @RequiresPermission(value=android.Manifest.permission.CAMERA)
    public Camera2Container(Context context, TextureView cameraPreview, DeviceMeta deviceMeta){
        super();
        DebugLogger.d(TAG, "life cycle CameraContainer(Context, CameraPreview)" + this );
        init(context, deviceMeta);
        this.cameraPreview = cameraPreview;
    }

    /**
     * Runs the whole one-time setup; the container is not meant to be re-initialised, since each
     * HandlerThread can be started only once.
     */
    private void init(Context context, DeviceMeta deviceMeta){
        DebugLogger.d(TAG, "life cycle init");

        this.deviceMeta = deviceMeta;
        this.context = context;
        imageConverter = new NativeImageConverter();
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Both threads must be running before setCameraParameter, because makeImageReader
        // registers its frame listener on cameraHandler and openCamera later delivers device
        // callbacks on lifeHandler.
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        lifeThread.start();
        lifeHandler = new Handler(lifeThread.getLooper());
        // A null id here makes setCameraParameter return false and leaves imageReader and
        // cameraConfig unset, and openCamera later refuses to open.
        cameraId = findCameraId();
        setCameraParameter(cameraId);
    }

    /**
     * This unlocked check is only a shortcut; openCamera repeats it under cameraStatusLock
     * together with the opening and closing flags.
     */
    public void startStream(){
        if(!isCameraOpened){
            openCamera();
        }
    }

    /**
     * Only requests the close; isCameraClosing stays set until onClosed, so a startStream issued
     * in between is ignored rather than queued.
     */
    public void stopStream(){
        if(isCameraOpened){
            closeCamera();
        }
    }

    /**
     * Order matters: captures are aborted and the session and reader closed before the device, and
     * the threads are joined before references are cleared. Afterwards the manager, handlers and
     * threads are null, so this instance cannot be started again.
     */
    public void destroy(){
        DebugLogger.d(TAG, "life cycle destroyContainer");
        /*abort capture session*/
        abortCameraSession();
        /*release imageReader, session*/
        closeSessionAndReader();
        closeCamera();
        terminateThread();
        removeCameraPreview();
        removeReference();
        removeCameraCallback();
        imageConverter.release();
    }

    /**
     * Opening is asynchronous: the result arrives in cameraStateCallback on lifeHandler, where
     * isCameraOpening is cleared and, on success, the session is built.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(){
        /* don't open when it's under processing */
        synchronized(cameraStatusLock) {
            // The status flags are changed only under cameraStatusLock. isCameraOpening is cleared
            // in onOpened, onDisconnected or onError, or when openCamera throws, and isCameraClosing
            // is cleared in onClosed.
            if(isCameraOpening || isCameraClosing){
                DebugLogger.w(TAG, "Camera is opening or closing");
                return;
            }
            /* don't open when it's already opened */
            else if(isCameraOpened || cameraId == null){
                DebugLogger.w(TAG, "Camera is already opened or unable to use camera2 api");
                return;
            }
            /* change status to opening */
            isCameraOpening = true;
        }
        /* open camera */
        openCameraStartTime = System.currentTimeMillis();
        // Only CameraAccessException is caught here; in that case no callback will ever arrive, so
        // the opening flag must be reset in this branch or every later open would be refused.
        try{
            cameraManager.openCamera(cameraId, cameraStateCallback, lifeHandler);
        }catch(CameraAccessException e){
            e.printStackTrace();
            synchronized(cameraStatusLock) {
                isCameraOpening = false;
            }
        }
    }

    /**
     * Both checks and the close run under cameraStatusLock so a concurrent openCamera sees either
     * the old state or the closing flag, never a half-closed device.
     */
    private void closeCamera(){
        DebugLogger.d(TAG, "life cycle closeCamera");
        /* don't close when it's under processing */
        synchronized(cameraStatusLock) {
            if(isCameraClosing){
                return;
            } else if(!isCameraOpened){
                return;
            }
            /* change status to closing */
            isCameraClosing = true;
            /* close camera */
            if(cameraDevice != null){
                // Closing the device leads to onClosed on lifeHandler, which clears
                // isCameraClosing; isCameraOpened is cleared here at once so isSessionAvailable
                // stops new repeating requests immediately.
                cameraDevice.close();
                cameraDevice = null;
            }
            isCameraOpened = false;
        }
    }

    public CameraConfig getCameraConfig(){
        return this.cameraConfig;
    }

    public void setCameraCallback(CameraCallback cameraCallback){
        this.cameraCallback = cameraCallback;
    }

    public void removeCameraCallback(){
        this.cameraCallback = null;
    }

    /**
     * abortCaptures drops in-flight and queued captures but keeps the session; only when that call
     * fails is the session reference discarded, so a later requestVideo sees no session.
     */
    private void abortCameraSession(){
        DebugLogger.d(TAG, "life cycle abortCameraSession");
        if(cameraCaptureSession != null) {
            try {
                cameraCaptureSession.abortCaptures();
                if (cameraCallback != null) {
                    cameraCallback.onSessionAborted();
                }
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
                cameraCaptureSession = null;
            }
        }
    }

    /**
     * Aborts the running captures, swaps the view, and rebuilds the session so the new preview
     * surface is included; if the device is not open yet, createCameraCaptureSession returns and
     * onOpened picks up the view later.
     */
    public void setCameraPreview(TextureView cameraPreview) {
        DebugLogger.d(TAG, "setCameraPreview ");
        abortCameraSession();
        this.cameraPreview = cameraPreview;
        createCameraCaptureSession();
    }

    public void removeCameraPreview() {
        DebugLogger.d(TAG, "removeCameraPreview ");
        /*unset camera preview*/
        this.cameraPreview = null;
    }

    /**
     * The reader is closed outside sessionStatusLock, while clearing the session reference is done
     * under it so a concurrent requestVideo cannot use a session being closed.
     */
    private void closeSessionAndReader(){
        DebugLogger.d(TAG, "life cycle closeSessionAndReader");
        /*close image readers*/
        if(imageReader != null){
            imageReader.close();
            imageReader = null;
            DebugLogger.i(TAG, "close imageReader");
        }
        /*close capture session*/
        synchronized(sessionStatusLock) {
            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
                DebugLogger.i(TAG, "close session");
            }
        }
    }

    /**
     * remove reference to avoid memory leak
     */
    private void removeReference(){
        cameraManager = null;
        cameraPreview = null;
        context = null;
    }

    /**
     * quitSafely lets messages already queued run before each looper stops, and join waits for
     * both threads; the fields are nulled only if neither join is interrupted.
     */
    private void terminateThread(){
        lifeThread.quitSafely();
        cameraThread.quitSafely();
        try {
            lifeThread.join();
            cameraThread.join();
            lifeThread = null;
            lifeHandler = null;
            cameraThread = null;
            cameraHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a matrix that maps the camera buffer onto a TextureView of the given size for the
     * current display rotation and posts it to the view's thread.
     */
    private void configureTransformPreview(int viewWidth, int viewHeight){
        if(cameraPreview == null){
            return;
        }
        Display display;
        // API 30부터 getDisplay()사용가능, 이전 버전에서는 WindowManager 이용 필요
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        } else {
            DisplayManager dm = context.getSystemService(DisplayManager.class);
            display = dm.getDisplay(0);
        }

        int rotation = display.getRotation();
        DebugLogger.d(TAG, "check rotation: " + rotation);
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because the buffer arrives in sensor landscape orientation,
        // so a 640x480 preview becomes a 480x640 rectangle here.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Example for a 1920x1080 view at ROTATION_90: bufferRect 480x640 is centred at (960,540),
        // scale = max(1080/480, 1920/640) = max(2.25, 3.0) = 3.0, and the rotation is 90 * (1 - 2)
        // = -90 degrees; ROTATION_270 gives 90 * (3 - 2) = 90.
        if(Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // bufferRect short edge and viewRect long edge is corresponding
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            /* translate preview size to view size */
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            /* get largest factor between surface and tracker image */
            float scale = Math.max((float)viewHeight / previewSize.getHeight(),
                    (float)viewWidth / previewSize.getWidth());
            /* set matrix to maximum scale mapping to view */
            matrix.postScale(scale, scale, centerX, centerY);
            /* set rotation to tracker image */
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if(Surface.ROTATION_180 == rotation) {
            // At ROTATION_0 neither branch runs and the identity matrix is applied.
            matrix.postRotate(180, centerX, centerY);
        }
        try {
        // setTransform must run on the view's thread, hence post; the null check inside the
        // Runnable covers removeCameraPreview running before the posted work executes.
        cameraPreview.post(new Runnable() {
            @Override
            public void run() {
                if(cameraPreview != null) {
                    cameraPreview.setTransform(matrix);
                }
            }
        });
        } catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first camera that faces front, lacks depth output and lists YUV_420_888 sizes.
     * The scan stops with null at the first camera whose capability list is absent, so cameras
     * listed after it are not examined.
     */
    private String findCameraId(){
        if(cameraManager == null){
            return null;
        }
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            DebugLogger.i(TAG, "cameraIdList size: " + cameraIdList.length);
            for(String cameraId: cameraIdList){
                CameraCharacteristics cameraCharacteristic = cameraManager.getCameraCharacteristics(cameraId);
                if(!isCamera2Available(cameraCharacteristic)){
                    /* current device cannot use camera2 api */
                    return null;
                }
                if(isFrontCamera(cameraCharacteristic) && !isDepthCamera(cameraCharacteristic)){
                    /* current id is front camera and not depth camera */
                    if(isYUV420Available(cameraCharacteristic)){
                        /* promise YUV 420 support */
                        DebugLogger.i(TAG, "select CameraId " + cameraId);
                        return cameraId;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the chosen camera's characteristics once and derives preview size, reader,
     * CameraConfig and active array size; returns false without touching them when the manager or
     * id is missing or the read fails.
     */
    private boolean setCameraParameter(String cameraId){
        DebugLogger.d(TAG, "life cycle setCameraParameter");
        if(cameraManager == null || cameraId == null){
            return false;
        }
        CameraCharacteristics characteristics;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
        // With the class's targets both outcomes of getPreviewSize are 640x480, whether or not the
        // camera lists that exact size.
        previewSize = getPreviewSize(characteristics, TARGET_PREVIEW_WIDTH, TARGET_PREVIEW_HEIGHT);
        imageReader = makeImageReader(previewSize);
        cameraConfig = makeCameraConfig(characteristics);
        pxArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return true;
    }

    /**
     * Runs on cameraHandler. Each frame is converted and handed to the callback, and the Image is
     * closed in finally whether or not conversion succeeds; the reader holds at most two images,
     * so an unclosed image would stall the stream.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            /*get data from ImageReader buffered surface*/
            Image image = reader.acquireNextImage();
            // The sensor timestamp is read before conversion so it stays available for the
            // timestamp mapping even if conversion throws.
            long timestamp = image.getTimestamp();
            try {
                long st = System.currentTimeMillis();
                final VCImage vcImage = VCImage.YUV420ToImage(image);
                long et = System.currentTimeMillis();
                DebugLogger.i(TAG, "nv21 converting " + (et - st) + ", " + vcImage.getColorFormat());
                /*delegate nv21 data to callback*/
                    if (cameraCallback != null) {
                        // The callback is read without a lock, so a removeCameraCallback on
                        // another thread may let one more frame through or skip one.
                        cameraCallback.onPreviewFrame(setTimestampToUtcMillisecond(timestamp), vcImage);
                    }
            } catch (Exception e){
                e.printStackTrace();
                /* bypass error detect */
            } finally {
                /*close image*/
                image.close();
            }
        }
    };

    /**
     * Every method here runs on lifeHandler, the handler given to openCamera, and each updates the
     * status flags under cameraStatusLock before notifying the callback outside the lock.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        /** closed states
         * {@link CameraDevice#close()}
         */
        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            // This is the only place isCameraClosing is reset, so openCamera stays blocked from
            // closeCamera until the device reports it is closed.
            synchronized(cameraStatusLock) {
                isCameraClosing = false;
                isCameraOpened = false;
            }
            DebugLogger.i(TAG, "life cycle onClosed " + Thread.currentThread().getName());
            if(cameraCallback != null){
                cameraCallback.onClosed();
            }
        }

        /** if success to open camera
         *  {@link CameraManager#openCamera(String, CameraDevice.StateCallback, Handler)}
         */
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The device reference is published under the same lock that guards the flags, so
            // closeCamera either sees the device and closes it or sees the camera as not opened.
            synchronized(cameraStatusLock){
                isCameraOpening = false;
                isCameraOpened = true;
                Camera2Container.this.cameraDevice = cameraDevice;
                long openDuration = System.currentTimeMillis() - openCameraStartTime;
                DebugLogger.i(TAG, "life cycle onOpened " + Thread.currentThread().getName() + ": duration " + openDuration);
            }
            // The callback is told the camera opened before the session is built; session creation
            // then proceeds on this thread and finishes in stateCallback.
            if(cameraCallback != null){
                cameraCallback.onOpened();
            }
            /* after successful open, try to create session with surfaces*/
            createCameraCaptureSession();
        }

        /** disconnected: reset status and close the device
         */
        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // isCameraClosing is not touched here; the close call below triggers onClosed, which
            // clears it.
            synchronized(cameraStatusLock){
                isCameraOpening = false;
                isCameraOpened = false;
                Camera2Container.this.cameraDevice = null;
                DebugLogger.i(TAG, "life cycle onDisconnected " + Thread.currentThread().getName());
            }
            cameraDevice.close();
            if(cameraCallback != null){
                cameraCallback.onDisconnect();
            }
        }

        /** On Error handling
         *  other error point:
         *    {@link CameraManager#openCamera(String, CameraDevice.StateCallback, Handler)}
         */
        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // The error code is passed to the callback unchanged; the switch below only writes a
            // readable description to the log, and unlisted codes are not logged again.
            synchronized(cameraStatusLock){
                isCameraOpening = false;
                isCameraOpened = false;
                Camera2Container.this.cameraDevice = null;
                DebugLogger.e(TAG, "life cycle onError " + error);
            }
            cameraDevice.close();
            if(cameraCallback != null){
                cameraCallback.onError(error);
            }
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_IN_USE\n" +
                            "The camera device is in use already.");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_MAX_CAMERAS_IN_USE\n" +
                            "The camera device could not be opened because there are too many other open camera devices.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_DISABLED\n" +
                            "The camera device could not be opened due to a device policy.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_DEVICE\n" +
                            "The camera device has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_SERVICE\n" +
                            "The camera service has encountered a fatal error.");
                    break;
            }
        }
    };

    /**
     * Set in onConfigured and cleared by onConfigureFailed, closeSessionAndReader or a failed
     * abort; every change except the failed abort happens under sessionStatusLock.
     */
    private CameraCaptureSession cameraCaptureSession = null;

    /**
     * Called from onOpened on lifeHandler and from setCameraPreview on the caller's thread; the
     * flag check under sessionStatusLock lets only one creation run at a time, and a call arriving
     * meanwhile returns without retrying.
     */
    private void createCameraCaptureSession(){
        DebugLogger.i(TAG, "createCameraCaptureSession " + Thread.currentThread().getName());
        synchronized(sessionStatusLock) {
            // isSessionCreating is reset in onConfigured or onConfigureFailed, or when creating the
            // session throws CameraAccessException. Surfaces are re-collected each time, so a
            // preview that became available since the last attempt is included.
            if(cameraDevice == null || isSessionCreating){
                return;
            }
            isSessionCreating = true;
            // The surface list is stored for later reuse by requestVideo, which targets exactly
            // these surfaces; an empty list occurs only when neither a preview nor a reader
            // exists.
            sessionSurfaces = getAvailableSurfaceList();
        }
        try {
            // Both branches deliver session callbacks on lifeHandler: the older overload takes the
            // handler directly, the newer one wraps it in HandlerExecutor.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                createSessionUnderR();
            } else {
                createSession();
            }
        } catch(CameraAccessException e){
            Log.e(TAG, "Create CameraSession failed : " + e.getReason());
            synchronized(sessionStatusLock) {
                isSessionCreating = false;
            }
        }
    }

    /**
     * Preview surface first, then the reader surface; either is left out when unavailable, so the
     * list holds zero to two entries.
     */
    private List<Surface> getAvailableSurfaceList() {
        List<Surface> surfaces = new ArrayList<>();
        Surface preview = getPreviewSurface();
        Surface imageReader = getImageReaderSurface();
        if(preview!=null) {
            surfaces.add(preview);
        }
        if(imageReader!=null) {
            surfaces.add(imageReader);
        }
        return surfaces;
    }

    /**
     * Returns null until the TextureView has created its SurfaceTexture; a later setCameraPreview
     * or camera reopen is needed to include it.
     */
    private Surface getPreviewSurface() {
        if(cameraPreview == null || !cameraPreview.isAvailable()){
            DebugLogger.w(TAG, "cameraPreview unavailable");
            return null;
        }
        SurfaceTexture surfaceTexture = cameraPreview.getSurfaceTexture();
        // The default buffer size must match the preview size so the camera produces frames of the
        // size the transform matrix expects.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        configureTransformPreview(cameraPreview.getWidth(), cameraPreview.getHeight());
        // A new Surface is wrapped around the texture on each call.
        return new Surface(surfaceTexture);
    }

    private Surface getImageReaderSurface() {
        if(imageReader==null) {
            return null;
        }
        return imageReader.getSurface();
    }

    private void createSessionUnderR() throws CameraAccessException {
        cameraDevice.createCaptureSession(sessionSurfaces, stateCallback, lifeHandler);
    }

    private void resolvePendingWorks() {
    }

    /**
     * Only reached on API R and above, as chosen in createCameraCaptureSession.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void createSession() throws CameraAccessException {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        for (Surface surface: sessionSurfaces) {
            // OutputConfiguration 으로 감싸기
            OutputConfiguration outputConfiguration = new OutputConfiguration(surface);
            outputConfigurations.add(outputConfiguration);
        }
        // SESSION_REGULAR with one OutputConfiguration per collected surface, in the same order as
        // sessionSurfaces.
        SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                outputConfigurations,
                new HandlerExecutor(lifeHandler),
                stateCallback);
        cameraDevice.createCaptureSession(sessionConfiguration);
    }

    /**
     * Adapts a Handler to Executor so SessionConfiguration callbacks run on the same looper thread
     * as the older list-based path.
     */
    private static class HandlerExecutor implements Executor {

        private final Handler mHandler;

        HandlerExecutor(@NonNull Handler handler) {
            mHandler = handler;
        }

        @Override
        public void execute(Runnable command) {
            // post returns false once the looper is quitting, as after terminateThread; the
            // command is then dropped and only logged.
            if (!mHandler.post(command)) {
                DebugLogger.e(TAG, mHandler + " is shutting down");
            }
        }
    }

    /**
     * Runs on lifeHandler; its result decides whether a repeating request can start.
     */
    CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            DebugLogger.v(TAG, "session onSessionConfigureSuccess");
            synchronized(sessionStatusLock) {
                isSessionCreating = false;
                cameraCaptureSession = session;
            }
            // The first repeating request has no face, so auto exposure uses the whole frame until
            // captureCallback reports a face.
            requestVideo(null);
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // No retry is attempted here; a new session is tried only on the next onOpened or
            // setCameraPreview.
            DebugLogger.w(TAG, "session onConfiguredFailed");
            synchronized(sessionStatusLock) {
                isSessionCreating = false;
                cameraCaptureSession = null;
            }
        }
    };

    /**
     * Replaces the repeating request; a non-null face adds an auto-exposure region. The whole call
     * holds sessionStatusLock so the session cannot be closed mid-request. It runs on lifeHandler
     * from onConfigured and on cameraHandler from captureCallback.
     */
    private void requestVideo(@Nullable Face face){
        synchronized(sessionStatusLock) {
            if(!isSessionAvailable()){
                DebugLogger.w(TAG, "session or surfaces are not available");
                return;
            }
            CaptureRequest captureRequest = makeCaptureRequest(sessionSurfaces, face);
            try {
                // Capture results go to captureCallback on cameraHandler, which is how face data
                // feeds back into this method.
                cameraCaptureSession.setRepeatingRequest(captureRequest, captureCallback, cameraHandler);
                // Fired on every successful request, so the callback also hears about each
                // face-driven exposure update, not only the first configuration.
                if (cameraCallback != null) {
                    cameraCallback.onSessionConfigured();
                }
                DebugLogger.i(TAG, "life cycle CaptureSession success " + (System.currentTimeMillis() - openCameraStartTime));
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one request targeting all given surfaces; returns null when the builder cannot be
     * created.
     */
    private CaptureRequest makeCaptureRequest(List<Surface> surfaces, Face face){
        CaptureRequest.Builder captureRequestBuilder;
        try {
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(FPS_DEFAULT, FPS_DEFAULT));
        // Simple face detection is required for captureCallback to receive STATISTICS_FACES.
        captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
        for (Surface surface: surfaces) {
            captureRequestBuilder.addTarget(surface);
        }
        if(face != null) {
            MeteringRectangle[] meteringRectangles = new MeteringRectangle[1];
            // The face bounds become the single metering rectangle, with weight 1.
            meteringRectangles[0] = new MeteringRectangle(face.getBounds(), 1);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
        }
        return captureRequestBuilder.build();
    }

    /**
     * Tracks when exposure was last re-aimed; lastUpdateTime starts at -1 so the first detected
     * face triggers an update.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private long lastUpdateTime = -1;

        // Returns true and records the time only when more than FACE_REGION_UPDATE_TIME ms have
        // passed: with an update at t=10000, faces at 12000 are ignored and the first face after
        // 13000 triggers the next.
        public boolean needUpdateFaceRegion(){
            long curTime = System.currentTimeMillis();
            if(curTime - lastUpdateTime > FACE_REGION_UPDATE_TIME){
                lastUpdateTime = curTime;
                return true;
            }
            return false;
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            Integer mode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
            Face faces[] = result.get(CaptureResult.STATISTICS_FACES);
            // A missing mode, a null face array or an empty array leaves the current request
            // unchanged.
            if(mode == null || faces == null || faces.length <= 0) {
            } else {
                /*update face coord*/
                if(needUpdateFaceRegion()) {
                    // Only the first reported face is used to re-aim exposure.
                    Camera2Container.this.requestVideo(faces[0]);
                }
            }
        }
    };

    /**
     * A camera that does not report its facing is treated as not front-facing.
     */
    private boolean isFrontCamera(CameraCharacteristics characteristics){
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if(facing == null){
            return false;
        }
        return facing == CameraMetadata.LENS_FACING_FRONT;
    }

    /**
     * Only checks that a capability list is reported; its contents are not inspected.
     */
    private boolean isCamera2Available(CameraCharacteristics characteristics){
        int[] capabilities =
                characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        return capabilities != null;
    }

    /**
     * Called only after isCamera2Available has confirmed the capability list is present, so the
     * loop never sees a null array.
     */
    private boolean isDepthCamera(CameraCharacteristics characteristics){
        int[] capabilities =
                characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for(int capability: capabilities){
            if(capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT){
                return true;
            }
        }
        return false;
    }

    /**
     * Counts YUV_420_888 as supported when the stream map returns any size array for it.
     */
    private boolean isYUV420Available(CameraCharacteristics characteristics){
        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if(map == null){
            return false;
        }
        Size[] sizes = map.getOutputSizes(IMAGE_FORMAT);
        return sizes != null;
    }

    /**
     * Read under sessionStatusLock in requestVideo; isCameraOpened is read here without
     * cameraStatusLock.
     */
    private boolean isSessionAvailable(){
        return isCameraOpened && sessionSurfaces != null && cameraCaptureSession != null;
    }

    /**
     * Accepts only an exact width and height match from the camera's YUV_420_888 sizes; otherwise
     * falls back to 640x480.
     */
    private Size getPreviewSize(CameraCharacteristics characteristics, int target_width, int target_height){
        final int DEFAULT_PREVIEW_WIDTH = 640;
        final int DEFAULT_PREVIEW_HEIGHT = 480;
        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if(map == null){
            return new Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        }
        Size[] sizes = map.getOutputSizes(IMAGE_FORMAT);
        for(Size size: sizes){
            if(size.getWidth() == target_width && size.getHeight() == target_height){
                return new Size(target_width, target_height);
            }
        }
        DebugLogger.w(TAG, "set default preview size 640x480");
        return new Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
    }

    private ImageReader makeImageReader(Size previewSize){
        // At most two images can be held at once; onImageAvailableListener closes each one to free
        // its slot.
        ImageReader imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), IMAGE_FORMAT, 2);
        // Frames are delivered on cameraHandler, which must already exist when this runs.
        imageReader.setOnImageAvailableListener(onImageAvailableListener, cameraHandler);
        return imageReader;
    }

    /**
     * Collects sensor orientation, physical sensor size and the shortest focal length, applies
     * DeviceMeta corrections and returns them as a CameraConfig.
     */
    private CameraConfig makeCameraConfig(CameraCharacteristics characteristics){
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] availableFocalLengths =
                characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // Large starting value so the first real focal length replaces it; for lengths [4.2, 3.5]
        // the loop ends at 3.5, and an empty array would leave this value unchanged.
        float focalLength = 100000000;
        for(float availableFocalLength: availableFocalLengths){
            if( availableFocalLength < focalLength ){
                focalLength = availableFocalLength;
            }
        }
        // Orientation is corrected first because modifySensorSize receives the corrected
        // orientation.
        sensorOrientation = deviceMeta.modifySensorOrientation(sensorOrientation);
        sensorSize = deviceMeta.modifySensorSize(sensorSize, sensorOrientation);
        DebugLogger.i(TAG, "sensorOrientation2 " + sensorOrientation);
        DebugLogger.i(TAG, "Sensor Size : " + sensorSize);
        DebugLogger.i(TAG, "Focal Length selected : " + focalLength);
        CameraConfig cameraConfig = new CameraConfig();
        cameraConfig.setSensorRotation(sensorOrientation);
        cameraConfig.setSensorSize(sensorSize);
        if(Build.MODEL.equals("HL106")) {
            // fixed focal length for this device model
            focalLength = 3.6f;
        }
        cameraConfig.setFocalLength(focalLength);
        return cameraConfig;
    }

    /**
     * Running wall-clock time in nanoseconds, advanced by the gap between sensor timestamps.
     */
    private long utcTimestampNano = 0;
    /**
     * Sensor timestamp of the previous frame, starting at 0.
     */
    private long frameTimestampNano = 0;
    private final static long NANO_FOR_MILLI = 1000000;
    /**
     * Gap in milliseconds at or above which the mapping resynchronises to the wall clock.
     */
    private final static long RESET_MILLI = 1000;
    /** set timestamp of frame header to utc milliseconds time **/
    private long setTimestampToUtcMillisecond(long frameTimestamp){
        long expectTimeNano = frameTimestamp - frameTimestampNano;
        // For the first frame, frameTimestampNano is 0, so a sensor timestamp of at least one
        // second forces a resync to the current wall-clock time.
        if(expectTimeNano >= NANO_FOR_MILLI * RESET_MILLI){
            //loss frame
            utcTimestampNano = System.currentTimeMillis() * NANO_FOR_MILLI;
            frameTimestampNano = frameTimestamp;

            return utcTimestampNano / NANO_FOR_MILLI;
        }
        // With frames 33,333,333 ns apart, each call adds that gap and the returned value grows by
        // 33 ms; any gap under one second is added unchanged.
        utcTimestampNano += expectTimeNano;
        frameTimestampNano = frameTimestamp;
        return utcTimestampNano / NANO_FOR_MILLI;
    }
}
