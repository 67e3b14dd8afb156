/*
 * Copies an InputStream into a shared byte array on a thread the constructor starts. run reads up
 * to chunkSize bytes per round and appends them once there is room. Consumers take bytes from the
 * front, lower available and notify. buffer is both the data and the lock and wait point for both
 * sides. eof and error tell consumers that no more data will arrive. close and the end of run hand
 * off through this object's monitor and the closed flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/*
 * Reads an input stream on its own thread into a shared buffer for the decoders
*/
public class StreamBuffer implements Runnable {

    private String name;

    private Thread thread;
    
    private boolean closed;

    private InputStream source;

    private volatile String errorText;

    private byte[] chunk;

    volatile byte[] buffer;

    private volatile int capacity;

    private int chunkSize;


    volatile boolean eof;

    volatile boolean error;
    
    volatile int available;

    
    // Constructor
    StreamBuffer(InputStream inputStream, int bufferSize, int chunkSize, String name) {
        this.source = inputStream;
        this.name = name;
        this.chunkSize = chunkSize;
        this.chunk = new byte[this.chunkSize];
        // At least twice the chunk size; for example, 1000 and 4096 give 8192.
        this.capacity = Math.max(bufferSize, this.chunkSize << 1);
        this.buffer = new byte[this.capacity];
        this.thread = new Thread(this, this.name);
        this.thread.start();
    }

    public final void run() {
        try {
        	fill:
        	while(!closed && !eof) {
                int i = 0;
                // Fills the chunk unless the stream ends first; bytes read before the end are
                // still appended.
                do {
                    int j = source.read(chunk, i, chunkSize - i);
                    if(-1 == j) {
                    	eof = true;
                        break;
                    }
                    if((i += j) >= chunkSize)
                        break;
                } while(true);
                synchronized(buffer) {
                    // Waits while the chunk would overflow the buffer; a consumer's notifyAll or
                    // close ends the wait.
                    for(; !closed && capacity < available + i; buffer.wait());
                    if(closed)
                        break fill;
                    System.arraycopy(chunk, 0, buffer, available, i);
                    available += i;
                    buffer.notifyAll();
                }
            }
        } catch(InterruptedException ex) {
        	
        } catch(IOException ex) {
        	
            // Records the failure for consumers, which check error together with eof.
            errorText = ex.toString();
            error = true;
        }
        // If close asked for the stop, clearing closed releases it. Otherwise thread is cleared so
        // close neither waits for nor joins the current thread.
        synchronized(this) {
            if(closed) {
            	closed = false;
                notifyAll();
            } else {
                thread = null;
                close();
            }
        }
    }

    // Cleanup method
    final void close() {
        synchronized(this) {
        	closed = true;
            synchronized(buffer) {
                buffer.notifyAll();
            }
            if(null != source)
                try {
                    // Closing the source ends a read blocked in run.
                    source.close();
                } catch(IOException _ex) {
                	
                }
            if(null != thread && thread.isAlive()) {
                // Waits until run clears closed, then joins the thread.
                for(; closed; )
                    try {
                        wait();
                    } catch(InterruptedException _ex) {
                    	
                    }
                try {
                    thread.join();
                } catch(InterruptedException _ex) {
                	
                }
            }
            thread = null;
            source = null;
        }
    }
}
