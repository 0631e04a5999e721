/*
 * The tracker tests see ERROR_CAMERA_INTERRUPT after a disconnect and ERROR_CAMERA_START after a
 * device error.
 */
package camp.visual.gazetracker.constant;

/**
 * Why tracking stopped: a normal close, a camera error or a disconnect.
 */
public enum StatusErrorType {
  ERROR_NONE,
  ERROR_CAMERA_START,
  ERROR_CAMERA_INTERRUPT
}
