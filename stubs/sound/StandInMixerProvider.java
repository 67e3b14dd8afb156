package sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, which these machines lack, so that Java Sound offers a line: one
 * mixer whose source data lines (StandInLine) take bytes at their format's real rate. It is
 * registered as a service and so listed after the JDK's own providers: a real device wins where
 * there is one.
 */
public final class StandInMixerProvider extends MixerProvider {
  private static final Mixer.Info INFO = new Mixer.Info("Stand-in", "vxmPlayer", "No sound device", "1") { };
  private static final Mixer MIXER = new StandInMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (INFO != info) throw new IllegalArgumentException(String.valueOf(info));
    return MIXER;
  }

  private static final class StandInMixer implements Mixer {
    private final Line.Info source = new Line.Info(SourceDataLine.class);

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {source}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
    public boolean isLineSupported(Line.Info info) { return source.matches(info); }

    public Line getLine(Line.Info info) throws LineUnavailableException {
      if (!(info instanceof DataLine.Info) || !isLineSupported(info)) throw new IllegalArgumentException(String.valueOf(info));
      return new StandInLine((DataLine.Info) info);
    }

    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    /**
     * Always empty here, while a Java Sound mixer lists the source lines currently open on it.
     */
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() { }
    public void close() { }
    /**
     * Always open, with open() and close() doing nothing, while a Java Sound mixer is closed until
     * it is opened.
     */
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(String.valueOf(control)); }
    /**
     * Listeners are ignored, so this mixer sends no line events.
     */
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
  }
}
