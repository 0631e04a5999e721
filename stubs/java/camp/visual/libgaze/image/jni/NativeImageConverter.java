/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.image.jni;

/**
 * The stand-in converts images in Java (VCImage.YUV420ToImage), so this holds nothing.
 */
public class NativeImageConverter {
  public void release() {
  }
}
