/*
 * Three feature flags, all off until the matching use method is called; nothing turns a flag off
 * again, so an option object can only gain features.
 */
package camp.visual.gazetracker.constant;

/**
 * The user-status features a caller asks for at initialization.
 */
public class UserStatusOption {
  private boolean useAttention = false;
  private boolean useBlink = false;
  private boolean useDrowsiness = false;

  public boolean isUseAttention() {
    return useAttention;
  }

  public boolean isUseBlink() {
    return useBlink;
  }

  public boolean isUseDrowsiness() {
    return useDrowsiness;
  }

  public void useAttention() {
    useAttention = true;
  }

  public void useBlink() {
    useBlink = true;
  }

  public void useDrowsiness() {
    useDrowsiness = true;
  }
}
