/*
 * Frames that fail tracking are reported too, with GazeInfo.isValid returning false.
 */
package camp.visual.gazetracker.callback;

import camp.visual.gazetracker.gaze.GazeInfo;

/**
 * Receives each processed frame's gaze, in screen pixels, on the tracker's gaze thread.
 */
public interface GazeCallback extends GazeTrackerCallback {
  void onGaze(GazeInfo gazeInfo);
}
