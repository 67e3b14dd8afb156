package unnamed;

import java.io.InputStream;
import java.net.URL;

/**
 * Measures the bandwidth by reading the probe file for at most a second on its own thread. The
 * loader waits on this object while isBusy() holds.
 */
final class LengthProbe implements Runnable {
    private final String url;
    private volatile boolean busy = true;
    private volatile long length;

    LengthProbe(String url) {
        this.url = url;
        new Thread(this).start();
    }

    public final void run() {
        byte buffer[] = new byte[4096];
        long end = System.currentTimeMillis() + 1000L;
        try {
            InputStream in = new URL(url).openStream();
            try {
                // A probe smaller than a second's worth counts only its own size.
                for(int n; System.currentTimeMillis() < end && -1 != (n = in.read(buffer)); )
                    length += n;
            } finally {
                in.close();
            }
        } catch(Exception ex) { }
        synchronized(this) {
            busy = false;
            notifyAll();
        }
    }

    final boolean isBusy() {
        return busy;
    }

    /**
     * Bytes read within the second, i.e. bytes a second.
     */
    final long getLength() {
        return length;
    }
}
