/*
 * Each mode carries its target count, 1, 5 or 9, which toMode hands to the gaze library; DEFAULT
 * and QUICK both give 5.
 */
package camp.visual.gazetracker.constant;

/**
 * The fastest, quick and precise calibrations; DEFAULT is the quick one.
 */
public enum CalibrationModeType {
  DEFAULT(5),
  FASTEST(1),
  QUICK(5),
  PRECISE(9);

  private final int targets;

  CalibrationModeType(int targets) {
    this.targets = targets;
  }

  /**
   * @return the gaze library's mode: the number of calibration targets
   */
  public int toMode() {
    return targets;
  }
}
