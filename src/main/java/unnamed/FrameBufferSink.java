package unnamed;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * The player's canvas. show() draws a frame or poster to fill it, on the background colour, and
 * the status text goes over the picture in the foreground colour. Drawing goes through an
 * offscreen image, so frames do not flicker.
 */
final class FrameBufferSink extends Canvas {
  final vxmPlayer player;
  private Image image;
  private String status;
  private Image offscreen;

  FrameBufferSink(vxmPlayer player) {
    this.player = player;
  }

  /**
   * A frame image whose int pixels pixelsOf() hands out; below full opacity its alpha counts.
   */
  static Image create(int width, int height, int alpha) {
    // TYPE_INT_RGB ignores alpha, so only a partly opaque alpha needs TYPE_INT_ARGB; either way
    // each pixel is one int.
    return new BufferedImage(width, height, 255 == alpha ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
  }

  static int[] pixelsOf(Image image) {
    // The casts hold for images made by create(); any other Image throws ClassCastException.
    return ((DataBufferInt) ((BufferedImage) image).getRaster().getDataBuffer()).getData();
  }

  final void show(Image image) {
    this.image = image;
    redraw();
  }

  final void setStatus(String text) {
    status = text;
    redraw();
  }

  private void redraw() {
    // getGraphics returns null while the canvas is not displayable, so nothing is drawn until it
    // is.
    Graphics g = getGraphics();
    if (null != g) {
      paint(g);
      g.dispose();
    }
  }

  /**
   * Skips AWT's default clear before paint, which would blank the canvas between frames and
   * flicker.
   */
  public final void update(Graphics g) {
    paint(g);
  }

  public final synchronized void paint(Graphics g) {
    int w = getWidth(), h = getHeight();
    if (0 >= w || 0 >= h) return;
    // Rebuilt only when the canvas size changes; createImage returns null while the canvas is not
    // displayable.
    if (null == offscreen || offscreen.getWidth(null) != w || offscreen.getHeight(null) != h) {
      offscreen = createImage(w, h);
      if (null == offscreen) return;
    }
    Graphics og = offscreen.getGraphics();
    og.setColor(getBackground());
    og.fillRect(0, 0, w, h);
    // Scaled to the whole canvas, whatever the image's own size.
    if (null != image) og.drawImage(image, 0, 0, w, h, this);
    if (null != status) {
      og.setColor(player.foreground);
      og.drawString(status, 4, h - 4);
    }
    og.dispose();
    g.drawImage(offscreen, 0, 0, null);
  }
}
