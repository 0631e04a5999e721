/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.callbacks;

import camp.visual.libgaze.Gaze;

/**
 * The result of Gaze.initGaze: the engine and 0, or null and the error code.
 */
public interface ILibGazeInitializationCallback {
  void onInitialize(Gaze gaze, int error);
}
