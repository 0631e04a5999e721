/*
 * Replaces the static LicenseServer.verify in test classes that list it in @Config; every context
 * and key pass.
 */
package camp.visual.gazetracker;

import android.content.Context;

import camp.visual.libgaze.LicenseServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tests' own licence server, which accepts: tests begin behind the licence.
 */
@Implements(LicenseServer.class)
public class ShadowLicenseServer {
  @Implementation
  public static int verify(Context context, String licenseKey) {
    // 0 maps to ERROR_NONE in InitializationErrorType.
    return 0;
  }
}
