/*
 * Stand-in for the maker's gaze library (camp.visual.libgaze), which can't be had here.
 */
package camp.visual.libgaze.image;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A camera frame as an NV21 buffer: the Y plane, then V and U interleaved.
 */
public class VCImage {
  private final byte[] buffer;
  private final int width;
  private final int height;

  private VCImage(byte[] buffer, int width, int height) {
    this.buffer = buffer;
    this.width = width;
    this.height = height;
  }

  /**
   * Packs a YUV_420_888 image into NV21, honouring each plane's row and pixel strides.
   */
  public static VCImage YUV420ToImage(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int chromaWidth = width / 2;
    int chromaHeight = height / 2;
    byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
    Image.Plane[] planes = image.getPlanes();
    copyPlane(planes[0], width, height, nv21, 0, 1);
    copyPlane(planes[2], chromaWidth, chromaHeight, nv21, width * height, 2);
    copyPlane(planes[1], chromaWidth, chromaHeight, nv21, width * height + 1, 2);
    return new VCImage(nv21, width, height);
  }

  private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset,
      int outPixelStride) {
    ByteBuffer data = plane.getBuffer();
    int rowStride = plane.getRowStride();
    int pixelStride = plane.getPixelStride();
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        out[offset + (row * width + col) * outPixelStride] =
            data.get(row * rowStride + col * pixelStride);
      }
    }
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getColorFormat() {
    return ImageFormat.NV21;
  }
}
