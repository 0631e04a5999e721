/*
 * Camera events at the device level: each frame as a VCImage with its timestamp, and open,
 * session, close, error and disconnect changes.
 */
package camp.visual.gazetracker.camera;

import camp.visual.libgaze.image.VCImage;

/**
 * Camera2Container's events: frames and the camera's and session's states.
 */
public interface CameraCallback {
  void onPreviewFrame(long timestamp, VCImage image);

  void onOpened();

  void onSessionAborted();

  void onSessionConfigured();

  void onClosed();

  void onError(int error);

  void onDisconnect();
}
