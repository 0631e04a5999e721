/*
 * Start and stop listener; onStopped's error tells a normal stop, ERROR_NONE, from a failure.
 */
package camp.visual.gazetracker.callback;

import camp.visual.gazetracker.constant.StatusErrorType;

/**
 * Receives the camera's start and stop.
 */
public interface StatusCallback extends GazeTrackerCallback {
  void onStarted();

  void onStopped(StatusErrorType error);
}
