package unnamed;

import unnamed.StringTable;

/**
 * Base for the audio worker thread. Subclasses report the playback position.
 */
public abstract class StreamThreadBase extends PlaybackWorker {
  private static String threadName = StringTable.get(366);

  boolean paused2;
  PcmStreamer source;
  vxmPlayer player;

  final synchronized void attach(vxmPlayer player) {
    // paused2 starts from the mute state, so a muted player writes silence from the start.
    source = player.pcmStream; paused2 = player.muted; this.player = player;
    workerThread = new Thread(this, threadName);
    workerThread.start();
  }

  void pause() { paused2 = true; }
  void unpause() { paused2 = false; }

  protected abstract long getPositionMicros();
}
