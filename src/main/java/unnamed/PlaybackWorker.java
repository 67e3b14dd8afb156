/*
 * Base for playback threads: subclasses implement pause, flushBuffers, resume, release and run,
 * and share the finished, ended, held and state fields with the code driving them; held starts
 * true.
 */
package unnamed;

/*
 * Shared playback lifecycle
 */
public abstract class PlaybackWorker implements Runnable {
	
	
    boolean finished;
    
    boolean ended;

    Thread workerThread;

    volatile boolean held;

    volatile int state;

    
    public PlaybackWorker() {
        held = true;
    }

    abstract void pause() throws InterruptedException;

    abstract void flushBuffers() throws InterruptedException;
    
    abstract void resume() throws InterruptedException;
    
    abstract void release();

    public abstract void run();
}
