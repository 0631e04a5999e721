/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.callbacks;

/**
 * User-status events, for the features that LibUserStatusOption asks for.
 */
public interface ILibUserStatusCallback {
  void onAttention(long timestampBegin, long timestampEnd, float score);

  void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink,
      float eyeOpenness);

  void onDrowsiness(long timestamp, boolean isDrowsiness);
}
