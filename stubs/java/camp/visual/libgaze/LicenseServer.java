/*
 * Stand-in for the gaze library's licence server, which can't be had here. It refuses every key.
 */
package camp.visual.libgaze;

import android.content.Context;

/**
 * Verifies a licence key; the stand-in always refuses.
 */
public class LicenseServer {
  /**
   * The refusal's code, which InitializationErrorType.fromLibGazeError maps to AUTH_SERVER_ERROR.
   */
  private static final int ERROR_AUTH_SERVER = 2;

  /**
   * @return 0 for a licensed key, else an error code; here always the refusal
   */
  public static int verify(Context context, String licenseKey) {
    return ERROR_AUTH_SERVER;
  }
}
