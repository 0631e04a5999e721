/*
 * Drives trackers through TestDevice with user-status features switched on and checks the text
 * events recorded for attention, blink and drowsiness. Each test builds a tracker with trackAll or
 * device.track and an option, feeds frames through device.frame, and then reads the events in
 * order from device.userStatus. nextOf skips the kinds of event a test is not checking.
 */
package camp.visual.gazetracker;

import static camp.visual.gazetracker.TestDevice.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import camp.visual.gazetracker.constant.UserStatusOption;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Attention, blink and drowsiness, computed from the frames, behind the licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLicenseServer.class, ShadowAbortableCaptureSession.class},
    instrumentedPackages = "camp.visual.libgaze")
public class UserStatusTest {
  // A fresh device for each test, since JUnit creates a new instance of the class for every test
  // method.
  private final TestDevice device = new TestDevice();

  // Runs after every test, even one that failed, so no tracker outlives its test.
  @After
  public void tearDown() {
    device.releaseAll();
  }

  // Turns on all three features, so every frame also yields a blink event that the other tests
  // must skip.
  private GazeTracker trackAll() throws Exception {
    UserStatusOption option = new UserStatusOption();
    option.useAttention();
    option.useBlink();
    option.useDrowsiness();
    return device.track(option);
  }

  /** The next user-status event that starts with the prefix, passing over others. */
  private String nextOf(String prefix) throws InterruptedException {
    // next waits for the next event, so this loop blocks until an event with the prefix arrives.
    String event;
    do {
      event = next(device.userStatus);
    } while (!event.startsWith(prefix));
    return event;
  }

  @Test
  public void attentionIsTheShareOfFramesInTheRegion() throws Exception {
    GazeTracker tracker = trackAll();
    // An interval of 1, so that the 31 frames below span one report.
    tracker.setAttentionInterval(1);
    tracker.setAttentionRegion(0, 0, 320, 470);

    // A spot at the middle looks at the screen; one at the corner far off it.
    for (int i = 0; i < 30; i++) {
      device.frame(tracker, i % 2 == 0 ? new int[] {320, 260} : new int[] {50, 50});
    }
    // The extra frame closes the interval. The engine reports on the first frame at or past the
    // interval's end and computes the score before counting that frame, so the score is 15 hits
    // out of the 30 alternating frames, which gives 0.5.
    device.frame(tracker, 320, 260);

    assertEquals("attention 1000 0.5", nextOf("attention"));
    assertEquals(0.5f, tracker.getAttentionScore(), 1e-6f);
    assertArrayEquals(new float[] {0, 0, 320, 470}, tracker.getAttentionRegion(), 1e-3f);
  }

  @Test
  public void blinkIsPerEye() throws Exception {
    GazeTracker tracker = trackAll();

    // Dark pixels lie in both halves of the frame, so neither eye reads closed. Openness is the
    // dark count over the largest count seen so far, which here is itself, giving 1.0.
    device.frame(tracker, 200, 240, 440, 240);
    // Only the spot in the right half stays, so the left half has no dark pixel and that eye alone
    // reads closed. With one of the two spots left, openness falls to half the maximum.
    device.frame(tracker, 440, 240);

    assertEquals("blink false false false 1.0", nextOf("blink"));
    assertEquals("blink true false false 0.5", nextOf("blink"));
  }

  @Test
  public void drowsinessAfterASecondOfClosedEyes() throws Exception {
    GazeTracker tracker = trackAll();

    // A frame with no spot has no dark pixel, so both eyes read closed. The first such frame only
    // starts the clock, and drowsiness is reported once, on the first frame at least 1000 ms after
    // it.
    for (int i = 0; i < 31; i++) {
      device.frame(tracker);
    }
    // An open frame clears the closed run and, because drowsiness had been reported, reports false
    // once.
    device.frame(tracker, 200, 240, 440, 240);

    assertEquals("drowsiness true", nextOf("drowsiness"));
    assertEquals("drowsiness false", nextOf("drowsiness"));
  }

  @Test
  public void removedListenerMissesEventsAlreadyQueued() throws Exception {
    GazeTracker tracker = trackAll();
    CountDownLatch hold = new CountDownLatch(1);
    ((Handler) TestDevice.field(tracker, GazeTrackerCore.class, "gazeHandler")).post(() -> {
      try {
        hold.await();
      } catch (InterruptedException e) {
        // Restores the interrupt flag that await cleared when it threw.
        Thread.currentThread().interrupt();
      }
    });

    device.frame(tracker, 200, 240, 440, 240);
    // Removed while the first frame's user-status event is still held in the handler's queue.
    tracker.removeUserStatusCallback();
    // Frees the handler, so the queued events run after the listener is gone.
    hold.countDown();
    device.frame(tracker, 200, 240, 440, 240);

    // Waits for both frames' gaze events before checking that neither frame's user-status event
    // was delivered.
    next(device.gazes);
    next(device.gazes);
    assertTrue(device.userStatus.isEmpty());
  }

  @Test
  public void onlyWhatTheOptionAsksFor() throws Exception {
    // Only blink is asked for, although the attention interval and the closed run below would make
    // attention and drowsiness fire if they were on.
    UserStatusOption option = new UserStatusOption();
    option.useBlink();
    GazeTracker tracker = device.track(option);
    tracker.setAttentionInterval(1);

    // 32 closed frames and then one open frame, 33 frames in all.
    for (int i = 0; i < 32; i++) {
      device.frame(tracker);
    }
    device.frame(tracker, 200, 240);

    // Exactly one event per frame, and every one of them is a blink.
    for (int i = 0; i < 33; i++) {
      assertTrue(next(device.userStatus).startsWith("blink"));
    }
    assertTrue(device.userStatus.isEmpty());
  }
}
