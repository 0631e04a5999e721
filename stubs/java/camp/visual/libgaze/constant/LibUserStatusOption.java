/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.constant;

/**
 * The user-status features that the engine computes.
 */
public class LibUserStatusOption {
  private boolean useAttention = false;
  private boolean useBlink = false;
  private boolean useDrowsiness = false;

  public void useAttention() {
    useAttention = true;
  }

  public void useBlink() {
    useBlink = true;
  }

  public void useDrowsiness() {
    useDrowsiness = true;
  }

  public boolean isUseAttention() {
    return useAttention;
  }

  public boolean isUseBlink() {
    return useBlink;
  }

  public boolean isUseDrowsiness() {
    return useDrowsiness;
  }
}
