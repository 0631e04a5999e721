/*
 * Attention is scored over a span from timestampBegin to timestampEnd; blink and drowsiness refer
 * to a single frame's timestamp.
 */
package camp.visual.gazetracker.callback;

/**
 * Receives the user-status events that the UserStatusOption asks for, on the tracker's gaze thread.
 */
public interface UserStatusCallback extends GazeTrackerCallback {
  void onAttention(long timestampBegin, long timestampEnd, float score);

  void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink,
      float eyeOpenness);

  void onDrowsiness(long timestamp, boolean isDrowsiness);
}
