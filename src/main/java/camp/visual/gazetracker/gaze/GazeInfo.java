/*
 * Built once per frame from the gaze library's raw output: the constructor keeps the timestamp and
 * both states as given and converts the gaze and movement points to screen pixels through the
 * CalibrationHelper, so readers never see camera coordinates.
 */
package camp.visual.gazetracker.gaze;

import android.graphics.PointF;

import camp.visual.libgaze.calibration.CalibrationHelper;

/**
 * One frame's gaze, with the gaze and movement points converted from camera to screen
 * coordinates.
 */
public class GazeInfo {
  /**
   * The gaze library's tracking state of a tracked frame.
   */
  private static final int TRACKING_SUCCESS = 0;

  public long timestamp;
  public PointF gazePoint;
  public PointF movementPoint;
  public int trackingState;
  public int eyeMovementState;

  public GazeInfo(CalibrationHelper calibrationHelper, long timestamp, float x, float y,
      int trackingState, float movementX, float movementY, int eyeMovementState) {
    this.timestamp = timestamp;
    this.trackingState = trackingState;
    this.eyeMovementState = eyeMovementState;
    this.gazePoint = calibrationHelper.modifyCamera2Screen(new PointF(x, y));
    this.movementPoint = calibrationHelper.modifyCamera2Screen(new PointF(movementX, movementY));
  }

  /**
   * Only trackingState counts; eyeMovementState and the point values do not affect validity.
   */
  public boolean isValid() {
    return trackingState == TRACKING_SUCCESS;
  }
}
