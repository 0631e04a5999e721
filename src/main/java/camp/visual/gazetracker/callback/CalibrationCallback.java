/*
 * Events arrive in order: a target point, then one progress value per sample, then, after the last
 * target, the finished data.
 */
package camp.visual.gazetracker.callback;

/**
 * Receives calibration events; points are in screen pixels.
 */
public interface CalibrationCallback extends GazeTrackerCallback {
  void onCalibrationProgress(float progress);

  void onCalibrationNextPoint(float x, float y);

  /**
   * @param calibrationData the mapping that {@code setCalibrationData} takes back later
   */
  void onCalibrationFinished(double[] calibrationData);
}
