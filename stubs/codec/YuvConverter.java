package codec;

/**
 * Stand-in for the video codec library's colour conversion: full-range YUV 4:2:0 planes to ARGB.
 */
public final class YuvConverter {
  private YuvConverter() {
  }

  /**
   * Y rows are stride bytes apart, U and V rows half that; pixels rows are width ints apart.
   */
  public static void copyPixels(byte[] Y, byte[] V, byte[] U, int[] pixels, int stride, int width, int height, int alpha) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int l = 0xff & Y[y * stride + x];
        int c = (y >> 1) * (stride >> 1) + (x >> 1);
        int u = (0xff & U[c]) - 128, v = (0xff & V[c]) - 128;
        int r = clamp(l + (91881 * v >> 16));
        int g = clamp(l - (22554 * u + 46802 * v >> 16));
        int b = clamp(l + (116130 * u >> 16));
        pixels[y * width + x] = alpha << 24 | r << 16 | g << 8 | b;
      }
    }
  }

  private static int clamp(int value) {
    return value < 0 ? 0 : value > 255 ? 255 : value;
  }
}
