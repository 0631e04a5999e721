/*
 * Shows an app's side of the tracker: it initialises with a licence key, sets a status listener on
 * success, starts tracking, and then waits for either the start or the failure before shutting
 * down. The init callback completes the future with null when no tracker comes back. Otherwise the
 * tracker reaches the future only through onStarted. The test thread blocks on that future and
 * deinitialises whatever tracker it gets.
 */
package camp.visual.gazetracker.example;

import camp.visual.gazetracker.GazeTracker;
import camp.visual.gazetracker.ShadowAbortableCaptureSession;
import camp.visual.gazetracker.TestDevice;
import camp.visual.gazetracker.callback.StatusCallback;
import camp.visual.gazetracker.constant.StatusErrorType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What an app does with the tracker, on Robolectric's camera. Run it with
 * {@code mvn -q test -Dtest=GazeTrackerExample}, adding {@code -Dlicense.key=KEY} to pass a key.
 * The licence server's stand-in refuses every key, so it prints the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbortableCaptureSession.class)
public class GazeTrackerExample {
  @Test
  public void run() throws Exception {
    // The host's part: the camera permission and a front camera.
    TestDevice device = new TestDevice();
    // Completed with the started tracker, or with null when initialisation gave no tracker.
    CompletableFuture<GazeTracker> started = new CompletableFuture<>();

    GazeTracker.initGazeTracker(device.context, System.getProperty("license.key", ""),
        (tracker, error) -> {
          System.out.println("onInitialized: " + error);
          // A null tracker means initialisation failed, and the error printed above says why.
          if (tracker == null) {
            started.complete(null);
            return;
          }
          // Set before startTracking, so a listener is already in place when the start event
          // comes.
          tracker.setStatusCallback(new StatusCallback() {
            @Override public void onStarted() {
              System.out.println("tracking started");
              started.complete(tracker);
            }

            @Override public void onStopped(StatusErrorType error) {
              System.out.println("tracking stopped: " + error);
            }
          });
          tracker.startTracking();
        }, null);

    // Waits at most 10 seconds. If neither outcome arrives in time, get throws a TimeoutException.
    GazeTracker tracker = started.get(10, TimeUnit.SECONDS);
    if (tracker != null) {
      // Releases the tracker only when one actually started.
      GazeTracker.deinitGazeTracker(tracker);
    }
  }
}
