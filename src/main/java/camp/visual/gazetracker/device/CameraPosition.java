/*
 * A mutable record of one device model's camera placement; in the tracker test, selecting a
 * position shifts the gaze by the difference in origin, converted from millimetres to pixels with
 * the display's dpi.
 */
package camp.visual.gazetracker.device;

/**
 * Where a device's camera is: the screen's origin in millimetres from the camera, and whether the
 * camera is on the screen's longer axis.
 */
public class CameraPosition {
  public String modelName;
  public float screenOriginX;
  public float screenOriginY;
  public boolean cameraOnLongerAxis;

  public CameraPosition(String modelName, float screenOriginX, float screenOriginY,
      boolean cameraOnLongerAxis) {
    this.modelName = modelName;
    this.screenOriginX = screenOriginX;
    this.screenOriginY = screenOriginY;
    this.cameraOnLongerAxis = cameraOnLongerAxis;
  }
}
