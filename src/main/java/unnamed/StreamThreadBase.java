package unnamed;

import unnamed.StringTable;

/**
 * Base for the audio worker thread. Subclasses report the playback position.
 */
public abstract class StreamThreadBase extends PlaybackWorker {
  private static String threadName = StringTable.get(366);

  boolean muted;
  PcmStreamer source;
  vxmPlayer player;

  final synchronized void attach(vxmPlayer player) {
    // muted starts from the mute state, so a muted player writes silence from the start.
    source = player.pcmStream; muted = player.muted; this.player = player;
    workerThread = new Thread(this, threadName);
    workerThread.start();
  }

  void mute() { muted = true; }
  void unmute() { muted = false; }

  protected abstract long getPositionMicros();
}
