/*
 * Pairs each outcome with the gaze library's integer code and maps codes back by a linear search
 * over values().
 */
package camp.visual.gazetracker.constant;

/**
 * Why an initialization failed, or ERROR_NONE.
 */
public enum InitializationErrorType {
  ERROR_NONE(0),
  ERROR_CAMERA_PERMISSION(1),
  AUTH_SERVER_ERROR(2);

  private final int libGazeError;

  InitializationErrorType(int libGazeError) {
    this.libGazeError = libGazeError;
  }

  /**
   * Maps the gaze library's initialization code; a code it does not name is a refusal.
   */
  public static InitializationErrorType fromLibGazeError(int error) {
    for (InitializationErrorType type : values()) {
      if (type.libGazeError == error) {
        return type;
      }
    }
    // An unmatched code, say 7, becomes AUTH_SERVER_ERROR, so the result is never null.
    return AUTH_SERVER_ERROR;
  }
}
