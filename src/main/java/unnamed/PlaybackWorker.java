package unnamed;

/*
 * Shared playback lifecycle
 */
public abstract class PlaybackWorker implements Runnable {
	
	
    boolean finished;
    
    boolean paused;

    Thread workerThread;

    volatile boolean running;

    volatile int state;

    
    public PlaybackWorker() {
        running = true;
    }

    abstract void step() throws InterruptedException;

    abstract void flushBuffers() throws InterruptedException;
    
    abstract void awaitCompletion() throws InterruptedException;
    
    abstract void release();

    public abstract void run();
}
