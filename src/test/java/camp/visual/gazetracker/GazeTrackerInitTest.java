/*
 * Checks the two ways init reports failure: the callback gets a null tracker and an error type,
 * which the test captures in a future and compares.
 */
package camp.visual.gazetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import camp.visual.gazetracker.constant.InitializationErrorType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Initialization that fails: without the camera permission, and with the licence server's
 * refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class GazeTrackerInitTest {
  private final TestDevice device = new TestDevice();

  private void assertInitFails(InitializationErrorType expected) throws Exception {
    CompletableFuture<InitializationErrorType> result = new CompletableFuture<>();
    GazeTracker.initGazeTracker(device.context, "key", (tracker, error) -> {
      assertNull(tracker);
      result.complete(error);
    }, null);
    // Waiting on the future works whether the callback ran on this thread or another, for up to
    // five seconds.
    assertEquals(expected, result.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void withoutCameraPermission() throws Exception {
    shadowOf(device.context).denyPermissions(Manifest.permission.CAMERA);
    assertInitFails(InitializationErrorType.ERROR_CAMERA_PERMISSION);
  }

  @Test
  public void licenceRefused() throws Exception {
    // This class lists no licence shadow, so LicenseServer's own verify decides, and the test
    // expects that to end in a refusal.
    assertInitFails(InitializationErrorType.AUTH_SERVER_ERROR);
  }
}
