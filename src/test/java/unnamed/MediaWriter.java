package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Test helper: writes media as AudioStreamLoader reads it (../shared/design.md). Each frame is a
 * grey field whose level tells its index, with the index drawn on it; the audio is tones.ogg,
 * 400, 600, ... 1400 Hz, a second each. Its main writes the example media that the README plays.
 */
public final class MediaWriter {
  /**
   * Record bytes are XORed with these entries in turn; the header and entries are written unkeyed.
   */
  static final int[] KEY = {1, 3, 4, 1, 5, 6, 1, 4};
  final int width, height, count;
  final double rate;
  final byte[] audio;

  MediaWriter(int width, int height, double rate, int count, byte[] audio) {
    this.width = width;
    this.height = height;
    this.rate = rate;
    this.count = count;
    this.audio = audio;
  }

  public static void main(String[] args) throws IOException {
    new MediaWriter(160, 120, 10, 60, tones()).write(new File(args[0]));
  }

  static byte[] tones() throws IOException {
    try (InputStream in = MediaWriter.class.getResourceAsStream("/tones.ogg")) {
      return in.readAllBytes();
    }
  }

  /** The grey level of frame index, and the index (modulo 60) that a shown grey level tells. */
  static int shade(int index) {
    // Levels step by 3 from 20, so index 59 is 197 and index 60 wraps back to 20.
    return 20 + 3 * (index % 60);
  }

  static int indexOf(int rgb) {
    // Reads the blue channel and rounds, e.g. 26 gives index 2; rounding tolerates a level off by
    // one after the colour conversion.
    return Math.round(((0xff & rgb) - 20) / 3f);
  }

  long durationMs() {
    // e.g. 20 frames at 10 a second give 2000 ms.
    return Math.round(1000 * count / rate);
  }

  void write(File file) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      header(out, 1, durationMs());
      out.write(entry());
      out.write(new byte[4]);
      records(out);
    }
  }

  /**
   * A multi-stream set: the table file (its name ends in 0070800782), the probe file of the given
   * size and each stream's own file.
   */
  static void writeSet(File table, int probeBytes, MediaWriter... streams) throws IOException {
    // Drops the table's ten-character suffix to get the base that the probe and stream files
    // share.
    String base = table.getPath().substring(0, table.getPath().length() - 10);
    try (OutputStream out = new FileOutputStream(table)) {
      header(out, streams.length, streams[0].durationMs());
      for (MediaWriter stream : streams) out.write(stream.entry());
      out.write(new byte[4]);
    }
    try (OutputStream out = new FileOutputStream(base + "719")) {
      out.write(new byte[probeBytes]);
    }
    // Stream i's file is base + 780 + i + 00782, e.g. clip.780100782 for the second.
    for (int i = 0; i < streams.length; i++) streams[i].write(new File(base + "780" + i + "00782"));
  }

  private static void header(OutputStream out, int streams, long durationMs) throws IOException {
    // Header: the word 5, a zero word, a stream-count byte and the duration in ms, all
    // little-endian.
    le(out, 5, 2);
    le(out, 0, 2);
    // write(int) keeps only the low byte, so at most 255 streams fit.
    out.write(streams);
    le(out, durationMs, 4);
  }

  private byte[] entry() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Bits a second of raw frames, e.g. 32 by 24 at 10 a second gives 8 * 1152 * 10 = 92160.
    le(out, Math.round(8 * frameBytes() * rate), 4);
    // 8000 * bytes / ms equals 8 * bytes a second, the audio's bit rate; zero without audio.
    le(out, null == audio ? 0 : 8000 * audio.length / durationMs(), 4);
    le(out, width, 2);
    le(out, height, 2);
    // The frame rate in millionths, e.g. 10 becomes 10000000.
    le(out, Math.round(rate * 1e6), 4);
    return out.toByteArray();
  }

  private int frameBytes() {
    // A full luma plane plus two chroma planes at half size rounded up, e.g. 33 by 25 gives 825 +
    // 2 * 17 * 13 = 1267.
    return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
  }

  /**
   * Per frame a video record (the first one led by the codec header) and the audio's share; a seek
   * point every ten frames and, after the first frame, a record of a tag that the loader skips.
   */
  private void records(OutputStream file) throws IOException {
    // Every record byte, headers and payloads alike, is XORed with KEY by its position counted
    // from the first record.
    OutputStream out = new OutputStream() {
      long position;

      public void write(int b) throws IOException {
        file.write(b ^ KEY[(int) (position++ % KEY.length)]);
      }
    };
    int sent = 0;
    for (int i = 0; i < count; i++) {
      ByteArrayOutputStream video = new ByteArrayOutputStream();
      if (0 == i) {
        // Only the first video record carries the width and height, the 4-byte codec header, ahead
        // of its frame.
        le(video, width, 2);
        le(video, height, 2);
      }
      video.write(frame(i));
      record(out, 0, video.toByteArray());
      if (null != audio) {
        // the Ogg pages due by the frame's end (granule positions count samples), the rest at last
        int end = sent;
        while (end < audio.length && (count == i + 1 || granule(end) < (i + 1) * 8000 / rate)) end = pageEnd(end);
        // Whole pages are added while their granule is below the frame's end in samples, e.g. 800
        // for frame 0 at 10 a second; the last frame takes every page left, and an empty range
        // gives an empty record.
        record(out, 1, java.util.Arrays.copyOfRange(audio, sent, end));
        sent = end;
        // Written only with audio: a tag 3 record every ten frames holding the seek point's
        // number, 0, 1 and so on, in 4 bytes.
        if (0 == i % 10) record(out, 3, new byte[] {(byte) (i / 10), 0, 0, 0});
      }
      // The loader skips tag 2, so these 100 bytes reach neither pipe.
      if (0 == i) record(out, 2, new byte[100]);
    }
  }

  private int pageEnd(int page) {
    // An Ogg page header is 27 bytes with its segment count at byte 26, then that many lacing
    // bytes whose sum is the body length.
    int segments = 0xff & audio[page + 26], end = page + 27 + segments;
    for (int k = 0; k < segments; k++) end += 0xff & audio[page + 27 + k];
    return end;
  }

  private long granule(int page) {
    long granule = 0;
    // The granule position is the 8 bytes from offset 6, little-endian, so the loop folds them in
    // from the high byte down.
    for (int k = 7; k >= 0; k--) granule = granule << 8 | (0xff & audio[page + 6 + k]);
    return granule;
  }

  private static void record(OutputStream out, int tag, byte[] payload) throws IOException {
    // Record header: a 3-byte little-endian length, so payloads below 16 MiB, then the tag byte.
    le(out, payload.length, 3);
    out.write(tag);
    out.write(payload);
  }

  /** Frame index in YUV 4:2:0, full range, chroma from each 2x2 block's first pixel. */
  private byte[] frame(int index) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(new Color(shade(index), shade(index), shade(index)));
    g.fillRect(0, 0, width, height);
    g.setColor(new Color(255, 255, 64));
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 2));
    g.drawString(String.valueOf(index), width / 4, 3 * height / 4);
    g.dispose();
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    byte[] yuv = new byte[frameBytes()];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int rgb = image.getRGB(x, y), r = 0xff & rgb >> 16, gr = 0xff & rgb >> 8, b = 0xff & rgb;
        // Full-range BT.601 luma; the weights sum to 1, so a grey level v maps to v.
        yuv[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
        // Chroma comes from the top-left pixel of each 2x2 block, where x and y are both even.
        if (0 == (x & 1) && 0 == (y & 1)) {
          // c indexes the U plane after the luma plane; the V plane follows it cw * ch bytes
          // further on.
          int c = width * height + (y / 2) * cw + x / 2;
          // Each set of chroma weights sums to zero, so a grey pixel gives 128 in both planes.
          yuv[c] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * gr + 0.5 * b);
          yuv[c + cw * ch] = (byte) Math.round(128 + 0.5 * r - 0.418688 * gr - 0.081312 * b);
        }
      }
    }
    return yuv;
  }

  private static void le(OutputStream out, long value, int bytes) {
    for (int i = 0; i < bytes; i++) {
      try {
        // Low byte first; write keeps only the low eight bits of the shifted value.
        out.write((int) (value >> 8 * i));
      } catch (IOException e) {
        // Made unchecked so that entry(), writing to a ByteArrayOutputStream, needs no throws
        // clause.
        throw new IllegalStateException(e);
      }
    }
  }
}
