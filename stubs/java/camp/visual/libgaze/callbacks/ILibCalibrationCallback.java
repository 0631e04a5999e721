/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.callbacks;

/**
 * Calibration events; points are in camera coordinates.
 */
public interface ILibCalibrationCallback {
  void onCalibrationProgress(float progress);

  void onCalibrationNextPoint(float x, float y);

  void onCalibrationFinished(double[] calibrationData);
}
