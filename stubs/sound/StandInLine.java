package sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for a sound device's source line: it plays nothing audible, but takes the bytes written
 * to it at its format's real rate, so a write blocks while its buffer is full, and reports the
 * position played. With -Dsound.out=FILE it appends each byte written to it to that file.
 */
final class StandInLine implements SourceDataLine {
  private final DataLine.Info info;
  private AudioFormat format;
  private int bufferSize;
  private boolean open, running;
  // bytes written, and bytes played by the time since (System.nanoTime())
  private long written, played, since;
  private OutputStream out;

  StandInLine(DataLine.Info info) {
    this.info = info;
    format = 0 < info.getFormats().length ? info.getFormats()[0] : new AudioFormat(8000f, 16, 1, true, false);
  }

  public void open(AudioFormat format) {
    open(format, (int) (format.getFrameRate() / 2) * format.getFrameSize());
  }

  public synchronized void open(AudioFormat format, int bufferSize) {
    this.format = format;
    this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
    written = played = 0;
    open = true;
    String file = System.getProperty("sound.out");
    try {
      if (null != file) out = new FileOutputStream(file, true);
    } catch (IOException e) {
      out = null;
    }
  }

  public void open() {
    open(format);
  }

  public synchronized void close() {
    open = running = false;
    try {
      if (null != out) out.close();
    } catch (IOException e) {
    }
    out = null;
    notifyAll();
  }

  public synchronized boolean isOpen() { return open; }

  /**
   * Bytes played so far, whole frames, never past those written: the clock waits while the line
   * runs dry.
   */
  private long played() {
    if (running) {
      long now = System.nanoTime();
      long due = played + (long) ((now - since) * 1e-9 * format.getFrameRate()) * format.getFrameSize();
      if (due >= written) {
        played = written;
        since = now;
      } else if (due > played) {
        since += (long) ((due - played) / format.getFrameSize() * 1e9 / format.getFrameRate());
        played = due;
      }
    }
    return played;
  }

  /**
   * A length that is not whole frames is not rejected here, unlike Java Sound's lines, which throw
   * IllegalArgumentException for it.
   */
  public synchronized int write(byte[] b, int off, int len) {
    int done = 0;
    while (open && done < len) {
      int room = (int) (bufferSize - (written - played()));
      int n = Math.min(room, len - done);
      n -= n % format.getFrameSize();
      if (0 >= n) {
        try {
          wait(5);
        } catch (InterruptedException e) {
          break;
        }
        continue;
      }
      try {
        if (null != out) out.write(b, off + done, n);
      } catch (IOException e) {
      }
      written += n;
      done += n;
    }
    return done;
  }

  public synchronized void start() {
    if (open && !running) {
      since = System.nanoTime();
      running = true;
    }
  }

  public synchronized void stop() {
    played();
    running = false;
    notifyAll();
  }

  public synchronized void drain() {
    while (open && running && played() < written) {
      try {
        wait(5);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public synchronized void flush() {
    written = played();
  }

  public synchronized boolean isRunning() { return running; }
  public synchronized boolean isActive() { return running && played() < written; }
  public AudioFormat getFormat() { return format; }
  public int getBufferSize() { return bufferSize; }
  public synchronized int available() { return (int) (bufferSize - (written - played())); }
  public int getFramePosition() { return (int) getLongFramePosition(); }
  public synchronized long getLongFramePosition() { return played() / format.getFrameSize(); }
  public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
  public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
  public DataLine.Info getLineInfo() { return info; }
  public Control[] getControls() { return new Control[0]; }
  public boolean isControlSupported(Control.Type control) { return false; }
  public Control getControl(Control.Type control) { throw new IllegalArgumentException(String.valueOf(control)); }
  /**
   * Listeners are ignored, so no OPEN, START, STOP or CLOSE events are sent, unlike Java Sound's
   * lines.
   */
  public void addLineListener(LineListener listener) { }
  public void removeLineListener(LineListener listener) { }
}
