package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.vxmPlayer;

/**
 * Stand-in for a web page in a browser with a Java plug-in, which hosts the applet. It shows
 * vxmPlayer in a Frame of the applet's size, gives it the parameters given as name=value
 * arguments (width and height among them) with the current directory as document and code base,
 * and runs init() and start(); closing the window runs stop() and destroy() and ends the program.
 * Each line on standard input is a page-script call: the applet's public method of that name with
 * the line's other words as its string arguments; its result is printed.
 */
public final class PageHost implements AppletStub, AppletContext {
  private final Map<String, String> parameters = new HashMap<>();
  private final Applet applet = new vxmPlayer();
  private final URL base;

  private PageHost(String[] args) throws Exception {
    for (String arg : args) {
      int eq = arg.indexOf('=');
      parameters.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
    }
    base = new File(".").getCanonicalFile().toURI().toURL();
  }

  public static void main(String[] args) throws Exception {
    Applet applet = show(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; null != (line = in.readLine()); ) {
      String[] words = line.trim().split("\\s+");
      Object[] arguments = Arrays.copyOfRange(words, 1, words.length);
      Method call = null;
      for (Method method : applet.getClass().getMethods()) {
        if (method.getName().equals(words[0]) && method.getParameterCount() == arguments.length) call = method;
      }
      try {
        System.out.println(words[0] + ": " + (null == call ? "no such call" : call.invoke(applet, arguments)));
      } catch (Exception e) {
        System.out.println(words[0] + ": " + (null == e.getCause() ? e : e.getCause()));
      }
    }
  }

  /**
   * Shows the applet in its window, as the page does, and runs its init() and start().
   */
  public static Applet show(String... args) throws Exception {
    PageHost host = new PageHost(args);
    Applet applet = host.applet;
    applet.setStub(host);
    applet.setPreferredSize(new Dimension(host.size("width"), host.size("height")));
    Frame frame = new Frame("PageHost");
    frame.add(applet);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        new Thread(() -> {
          applet.stop();
          applet.destroy();
          System.exit(0);
        }).start();
      }
    });
    frame.pack();
    frame.setVisible(true);
    applet.init();
    applet.start();
    return applet;
  }

  private int size(String name) {
    return Integer.parseInt(parameters.get(name));
  }

  /**
   * Always true here, unlike a browser's stub, which reports the applet active only between
   * start() and stop().
   */
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return parameters.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  /**
   * Null here, while a browser's context loads and returns the clip.
   */
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
  /**
   * Null for every name, while a browser returns the page's applet of that name.
   */
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
  /**
   * Prints the address instead of opening it, as a browser would.
   */
  public void showDocument(URL url) { System.out.println("showDocument: " + url); }
  public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
  public void showStatus(String status) { System.out.println("showStatus: " + status); }
  /**
   * Streams are dropped here, so getStream gives null, while a browser's context keeps them by
   * key.
   */
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
