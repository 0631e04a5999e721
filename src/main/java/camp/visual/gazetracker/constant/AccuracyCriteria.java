/*
 * A single criteria, DEFAULT, whose stored integer 0 toCalibrationCriteria passes to the gaze
 * library unchanged.
 */
package camp.visual.gazetracker.constant;

/**
 * The pass criteria of a calibration.
 */
public enum AccuracyCriteria {
  DEFAULT(0);

  private final int criteria;

  AccuracyCriteria(int criteria) {
    this.criteria = criteria;
  }

  /**
   * @return the gaze library's value for this criteria
   */
  public int toCalibrationCriteria() {
    return criteria;
  }
}
