package codec;

/**
 * Stand-in for the video codec library, with a plain uncompressed format: a 4-byte header, u16
 * width and u16 height (little-endian), then per frame its Y plane (width x height bytes), its U
 * and its V plane ((width + 1) / 2 x (height + 1) / 2 bytes each). Decoded rows are padded to a
 * multiple of 16 bytes in Y and half that in U and V.
 *
 * The bytes to decode lie from start to start + available of the given buffer; position is the
 * next unread one. Short of bytes, the decoder sets needsData, notifies the monitor and waits
 * there once: the feeder moves the unread bytes, sets start and position anew, adds bytes and
 * clears needsData, or clears active at the end of the stream. Woken with needsData still set,
 * the decoder gives up.
 */
public class VideoDecoder {
  public static class Frame {
    public byte[] Y, U, V;
  }

  public final Frame frame = new Frame();
  public volatile boolean needsData, active = true;
  public volatile int start, position, available;
  private final Object monitor;
  private int width, height, stride;

  public VideoDecoder(Object monitor) {
    this.monitor = monitor;
  }

  /**
   * Reads the header; false when it is missing or names no frame size.
   */
  public boolean readHeader(byte[] data, int offset, int length) {
    begin(offset, length);
    if (!await(4)) return false;
    width = (0xff & data[position]) | (0xff & data[position + 1]) << 8;
    height = (0xff & data[position + 2]) | (0xff & data[position + 3]) << 8;
    position += 4;
    return 0 < width && 0 < height;
  }

  public void initDecoder() {
    stride = (width + 15) >> 4 << 4;
    frame.Y = new byte[stride * height];
    frame.U = new byte[(stride >> 1) * ((height + 1) >> 1)];
    frame.V = new byte[frame.U.length];
  }

  /**
   * Decodes the next frame into frame.Y, U and V: 0 when it is there, -1 when the stream has no
   * further whole frame or the decoder was never set up.
   */
  public int decodeFrame(byte[] data, int offset, int length) {
    begin(offset, length);
    int cw = (width + 1) >> 1, ch = (height + 1) >> 1;
    if (null == frame.Y || !await(width * height + 2 * cw * ch)) return -1;
    position = copyPlane(data, frame.Y, width, height, stride);
    position = copyPlane(data, frame.U, cw, ch, stride >> 1);
    position = copyPlane(data, frame.V, cw, ch, stride >> 1);
    return 0;
  }

  /**
   * Bytes the last call used, counted from where its bytes stood last.
   */
  public int consumed() {
    return position - start;
  }

  private void begin(int offset, int length) {
    start = position = offset;
    available = length;
  }

  private boolean await(int count) {
    synchronized (monitor) {
      while (active && start + available - position < count) {
        needsData = true;
        monitor.notifyAll();
        try {
          monitor.wait();
        } catch (InterruptedException e) {
          return false;
        }
        if (needsData) return false;
      }
      return start + available - position >= count;
    }
  }

  private int copyPlane(byte[] data, byte[] plane, int w, int h, int planeStride) {
    for (int y = 0; y < h; y++) {
      System.arraycopy(data, position + y * w, plane, y * planeStride, w);
    }
    return position + w * h;
  }
}
