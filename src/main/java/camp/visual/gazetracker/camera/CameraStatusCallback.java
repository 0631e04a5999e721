/*
 * Four camera state events that take no arguments, unlike StatusCallback, whose stop event carries
 * a StatusErrorType.
 */
package camp.visual.gazetracker.camera;

/**
 * The camera's state as the tracker reports it to its StatusCallback.
 */
public interface CameraStatusCallback {
  void onCameraOpen();

  void onCameraClose();

  void onCameraError();

  void onCameraDisconnect();
}
