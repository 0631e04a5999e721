/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.calibration;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import camp.visual.libgaze.camera.DeviceMeta;

/**
 * Converts between camera coordinates (millimetres on the screen's plane from the camera, x to the
 * right and y down) and screen pixels: screen = (camera - screenOrigin) x dpi / 25.4 on each axis.
 */
public class CalibrationHelper {
  private static final float MM_PER_INCH = 25.4f;

  private final DisplayMetrics metrics;
  private volatile DeviceMeta deviceMeta;

  public CalibrationHelper(Context context) {
    metrics = context.getResources().getDisplayMetrics();
    deviceMeta = new DeviceMeta(context);
  }

  public PointF modifyCamera2Screen(PointF camera) {
    PointF origin = deviceMeta.getScreenOrigin();
    return new PointF((camera.x - origin.x) * metrics.xdpi / MM_PER_INCH,
        (camera.y - origin.y) * metrics.ydpi / MM_PER_INCH);
  }

  public RectF modifyCamera2Screen(float left, float top, float right, float bottom) {
    PointF leftTop = modifyCamera2Screen(new PointF(left, top));
    PointF rightBottom = modifyCamera2Screen(new PointF(right, bottom));
    return new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
  }

  public RectF modifyScreen2Camera(float left, float top, float right, float bottom) {
    PointF origin = deviceMeta.getScreenOrigin();
    return new RectF(left * MM_PER_INCH / metrics.xdpi + origin.x,
        top * MM_PER_INCH / metrics.ydpi + origin.y,
        right * MM_PER_INCH / metrics.xdpi + origin.x,
        bottom * MM_PER_INCH / metrics.ydpi + origin.y);
  }

  public boolean isRegionInWholeScreen(float left, float top, float right, float bottom) {
    return 0 <= left && left < right && right <= metrics.widthPixels
        && 0 <= top && top < bottom && bottom <= metrics.heightPixels;
  }

  public RectF getWholeScreenRegion() {
    return new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);
  }

  public DeviceMeta getDeviceMeta() {
    return deviceMeta;
  }

  public void changeDeviceMeta(DeviceMeta deviceMeta) {
    this.deviceMeta = deviceMeta;
  }

  /**
   * The stand-in holds nothing that needs freeing.
   */
  public void release() {
  }
}
