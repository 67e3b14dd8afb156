package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Stand-in for the old JVM's audio device, gone since JDK 9: it plays each started stream, 8 kHz
 * mu-law, by reading it at 8000 bytes a second until the stream is stopped or ends. Nothing is
 * heard.
 */
public final class AudioPlayer {
  public static final AudioPlayer player = new AudioPlayer();
  private final Hashtable<InputStream, Thread> playing = new Hashtable<>();

  private AudioPlayer() {
  }

  public void start(InputStream in) {
    if (null == in) return;
    Thread thread = new Thread(() -> play(in), "AudioPlayer");
    thread.setDaemon(true);
    playing.put(in, thread);
    thread.start();
  }

  public void stop(InputStream in) {
    if (null != in) playing.remove(in);
  }

  private void play(InputStream in) {
    byte[] chunk = new byte[80];
    long due = System.nanoTime();
    try {
      for (int n; playing.get(in) == Thread.currentThread() && 0 <= (n = in.read(chunk)); ) {
        // 125 us a byte; after a stall the clock starts anew rather than catching up
        due = Math.max(due, System.nanoTime() - 100000000L) + 125000L * n;
        long wait = (due - System.nanoTime()) / 1000000L;
        if (0 < wait) Thread.sleep(wait);
      }
    } catch (Exception e) {
    }
    playing.remove(in, Thread.currentThread());
  }
}
