/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.callbacks;

/**
 * One processed frame's gaze, in camera coordinates (millimetres on the screen's plane).
 */
public interface ILibGazeCallback {
  void onGaze(long timestamp, float x, float y, float movementX, float movementY,
      long moveDuration, int trackingState, int eyeMovementState);
}
