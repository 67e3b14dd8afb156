/*
 * Starts the player through PageHost with the given parameters while capturing everything written
 * to System.out, so tests can read the page's eval, showDocument and showStatus lines, and tears
 * the player down again on close. Tests read the canvas by painting it into an off-screen image
 * and sampling one pixel, and turn the shade at (2, 2) into a frame index through MediaWriter.
 * Static helpers write media files once under target, serve a file over loopback HTTP at a
 * throttled rate, poll a condition against a deadline, deliver clicks on the event thread and
 * answer the modal message dialog. System.out and vxmPlayer.backend are process-wide, and close
 * always puts them back to the original stream and 0, whatever another open Page set.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.PageHost;

/**
 * Test helper: the player in the page-host stand-in, as the README starts it, and what the page
 * prints (its window's eval, showDocument and showStatus).
 */
final class Page implements AutoCloseable {
  /**
   * Captured when the class loads, so close can restore the real standard output even after
   * several Pages have swapped it.
   */
  private static final PrintStream STDOUT = System.out;

  static {
    // MouseEvent's class initializer takes the toolkit's lock: run it before a window can hold it
    try {
      // Loading the class by name forces its initializer to run; a class literal alone would not.
      Class.forName(MouseEvent.class.getName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
  /**
   * Collects everything printed while this Page is open; it is never reset, so printed() and
   * evals() cover the page's whole life.
   */
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  final vxmPlayer player;

  Page(String... parameters) throws Exception {
    // System.out is swapped before the player is shown, so output written during start-up is
    // caught too; the autoflushing PrintStream makes each println visible to printed() at once.
    System.setOut(new PrintStream(printed, true));
    player = (vxmPlayer) PageHost.show(parameters);
  }

  /**
   * Stops and destroys the player before disposing its window, then restores System.out and resets
   * backend to 0, so a test that picked another backend does not carry it into the next test.
   */
  public void close() {
    player.stop();
    player.destroy();
    ((Window) player.getParent()).dispose();
    System.setOut(STDOUT);
    vxmPlayer.backend = 0;
  }

  String printed() {
    return printed.toString();
  }

  /** The page window's eval lines among what the page printed. */
  String evals() {
    // The multiline pattern deletes every line that does not start with eval, newline included, so
    // "eval: a()\nshowStatus: x\n" becomes "eval: a()\n"; a final line with no newline is kept
    // whatever it starts with.
    return printed().replaceAll("(?m)^(?!eval).*\n", "");
  }

  /** The media file name (under target/) written once by the given writer. */
  static String media(String name, MediaWriter writer) throws IOException {
    // The name fixes the file, so a file left from an earlier run is reused and the writer runs
    // only when the file is missing; a changed MediaWriter setup needs the old file deleted first.
    File file = new File("target", name + ".00782");
    if (!file.exists()) writer.write(file);
    return file.getPath();
  }

  /** The media parameter for a server on this machine that sends the file at rate bytes a second. */
  static String slow(String file, int rate) throws IOException {
    // Port 0 lets the system pick a free port, bound to the loopback address with a backlog of 5.
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    byte[] data = Files.readAllBytes(new File(file).toPath());
    Thread serving = new Thread(() -> {
      // Serves one connection at a time, the whole file each time, so a player that reconnects
      // gets the file again.
      for (;;) {
        try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
          InputStream in = client.getInputStream();
          // Shifts each request byte into last until the last four bytes are CR LF CR LF, the end
          // of the HTTP headers, or read returns -1; the request itself is otherwise ignored.
          for (int c = 0, last = 0; 0 <= c && 0x0d0a0d0a != last; last = last << 8 | (c = in.read())) { }
          out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
          // Writes rate / 10 bytes every 100 ms, about rate bytes a second, and cuts the last
          // chunk to what remains: with rate 150000 a 300000-byte file goes out in 20 chunks of
          // 15000, about 2 s.
          for (int at = 0; at < data.length; at += rate / 10, Thread.sleep(100)) {
            out.write(data, at, Math.min(rate / 10, data.length - at));
          }
        } catch (Exception e) {
        }
      }
    });
    serving.setDaemon(true);
    serving.start();
    return "1048=http://127.0.0.1:" + server.getLocalPort() + "/" + new File(file).getName();
  }

  /** What the canvas shows at (x, y), as its RGB value; 0 before there is a canvas. */
  int pixel(int x, int y) {
    FrameBufferSink canvas = player.canvas;
    // Coordinates past the canvas, as before its first layout, read as 0 just like a missing
    // canvas, so callers can poll before anything is shown.
    if (null == canvas || x >= canvas.getWidth() || y >= canvas.getHeight()) return 0;
    BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
    // Painting into a fresh image reads what the canvas would draw without depending on the
    // screen.
    canvas.paint(image.getGraphics());
    return image.getRGB(x, y);
  }

  /** The index of the frame that the canvas shows (modulo 60), or -1 where it shows none. */
  int frame() {
    int rgb = pixel(2, 2), index = MediaWriter.indexOf(rgb);
    // A pixel counts only when its green and blue bytes match and MediaWriter maps it to 0..59;
    // pure blue 0x0000ff fails the first test and gives -1.
    return (0xff & rgb >> 8) == (0xff & rgb) && 0 <= index && index < 60 ? index : -1;
  }

  /** A click as the event thread hands it on. */
  static void click(Component component, int button) throws Exception {
    // invokeAndWait returns only after the event thread has handled the click, so a test can check
    // the player state on the very next line; the event sits at (2, 2) with a click count of 1.
    java.awt.EventQueue.invokeAndWait(() -> component.dispatchEvent(
        new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, button)));
  }

  /**
   * Polls every 20 ms on the calling thread and fails the test once the deadline passes with the
   * condition still false; a condition may itself act, as the tests' repeated start_playback calls
   * do.
   */
  static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    }
  }

  /** Waits for the message dialog, clicks its button and returns its lines. */
  static String dialog() throws Exception {
    // A one-element array lets the lambda hand the dialog out; when several dialogs are showing,
    // the last in Window.getWindows order wins.
    Dialog[] shown = new Dialog[1];
    await("the message dialog", 10000, () -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof Dialog && window.isShowing()) shown[0] = (Dialog) window;
      }
      return null != shown[0];
    });
    // as a person would, click once the dialog's modal wait has begun
    Thread.sleep(300);
    StringBuilder text = new StringBuilder();
    Button button = null;
    for (Component c : ((Container) shown[0]).getComponents()) {
      if (c instanceof Label) text.append(((Label) c).getText()).append('\n');
      // The button clicked is the last Button among the dialog's direct children, and its lines
      // are the Labels in component order, one per line.
      if (c instanceof Button) button = (Button) c;
    }
    click(button, MouseEvent.BUTTON1);
    // Waiting for the dialog to close lets the code that opened it go on before the caller checks
    // the player.
    await("the dialog to close", 5000, () -> !shown[0].isShowing());
    return text.toString();
  }
}
