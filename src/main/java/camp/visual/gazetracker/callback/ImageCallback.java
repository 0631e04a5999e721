/*
 * The engine test expects the buffer to be width × height × 3 / 2 bytes.
 */
package camp.visual.gazetracker.callback;

/**
 * Receives each camera frame as an NV21 buffer before it is processed.
 */
public interface ImageCallback extends GazeTrackerCallback {
  void onImage(long timestamp, byte[] buffer);
}
