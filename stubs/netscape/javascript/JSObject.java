package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser plug-in's page window (JDK 17's jdk.jsobject has no getWindow): the
 * page-host stand-in's window prints each script that it is given to evaluate.
 */
public class JSObject {
  public static JSObject getWindow(Applet applet) {
    return new JSObject();
  }

  /**
   * Only prints the script and gives null, while a browser evaluates it and returns its result.
   */
  public Object eval(String script) {
    System.out.println("eval: " + script);
    return null;
  }
}
