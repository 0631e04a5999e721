package camp.visual.gazetracker.callback;

import camp.visual.gazetracker.GazeTracker;
import camp.visual.gazetracker.constant.InitializationErrorType;

/**
 * Receives the result of {@code GazeTracker.initGazeTracker}.
 */
public interface GazeInitCallback {
  /**
   * @param gazeTracker the tracker, or null on failure
   * @param error       why it failed, or ERROR_NONE
   */
  void onInitialized(GazeTracker gazeTracker, InitializationErrorType error);
}
