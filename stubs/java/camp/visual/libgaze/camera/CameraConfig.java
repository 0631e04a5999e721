/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.camera;

import android.util.SizeF;

/**
 * The camera's optics, from which the engine spreads an uncalibrated gaze over the field of view.
 */
public class CameraConfig {
  private int sensorRotation;
  private SizeF sensorSize;
  private float focalLength;

  public void setSensorRotation(int sensorRotation) {
    this.sensorRotation = sensorRotation;
  }

  public void setSensorSize(SizeF sensorSize) {
    this.sensorSize = sensorSize;
  }

  public void setFocalLength(float focalLength) {
    this.focalLength = focalLength;
  }

  /**
   * @return the sensor's physical size in millimetres, as the frame stands
   */
  public SizeF getSensorSize() {
    return sensorSize;
  }

  /**
   * @return the focal length in millimetres
   */
  public float getFocalLength() {
    return focalLength;
  }
}
