/*
 * Robolectric shadow of the hidden capture-session class, which is why the class is named as a
 * string with isInAndroidSdk false; only abortCaptures is replaced, and it returns without doing
 * anything.
 */
package camp.visual.gazetracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Fills a gap of Robolectric's camera, whose abortCaptures() throws a NullPointerException where a
 * device's does not.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl",
    isInAndroidSdk = false)
public class ShadowAbortableCaptureSession extends ShadowCameraCaptureSessionImpl {
  @Implementation
  protected void abortCaptures() {
  }
}
