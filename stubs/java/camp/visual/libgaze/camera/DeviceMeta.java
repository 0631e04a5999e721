/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.camera;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.SizeF;

/**
 * Where the camera is: the screen's top-left corner in millimetres from the camera, and whether
 * the camera is on the screen's longer axis.
 */
public class DeviceMeta {
  private static final float MM_PER_INCH = 25.4f;

  private final PointF screenOrigin;
  private final boolean cameraOnLongerAxis;
  private final boolean isDefault;

  /**
   * The default position, for a device the library does not know: the camera at the middle of the
   * screen's top edge.
   */
  public DeviceMeta(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    screenOrigin = new PointF(-metrics.widthPixels / 2f * MM_PER_INCH / metrics.xdpi, 0f);
    cameraOnLongerAxis = metrics.heightPixels >= metrics.widthPixels;
    isDefault = true;
  }

  /**
   * A known position.
   */
  public DeviceMeta(Context context, float screenOriginX, float screenOriginY,
      boolean cameraOnLongerAxis) {
    this.screenOrigin = new PointF(screenOriginX, screenOriginY);
    this.cameraOnLongerAxis = cameraOnLongerAxis;
    this.isDefault = false;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public PointF getScreenOrigin() {
    return new PointF(screenOrigin.x, screenOrigin.y);
  }

  public boolean getCameraOnLongerAsix() {
    return cameraOnLongerAxis;
  }

  /**
   * The stand-in knows no device whose sensor orientation needs a correction.
   */
  public int modifySensorOrientation(int sensorOrientation) {
    return sensorOrientation;
  }

  /**
   * Swaps width and height for a sensor turned by 90 or 270 degrees, so that the size stands as
   * the frame does.
   */
  public SizeF modifySensorSize(SizeF sensorSize, int sensorOrientation) {
    if (sensorOrientation == 90 || sensorOrientation == 270) {
      return new SizeF(sensorSize.getHeight(), sensorSize.getWidth());
    }
    return sensorSize;
  }
}
