/*
 * Runs on its own thread from construction. It reads a little-endian header and a table of stream
 * entries, may choose one entry by probing the length of a companion resource, then waits for a
 * notify before streaming. Once streaming, it splits length-tagged records into a message pipe and
 * an audio pipe, hands seek points to the player's PCM stream, and skips any other record. The
 * volatile fields publish progress to other threads. stopLoader and the end of run hand off
 * through this object's monitor and the stopRequested flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 * Reads the media header, picks a stream variant and splits its records into message and audio pipes
 */
public final class AudioStreamLoader implements Runnable {

    /**
     * Every worker thread gets this name, read once from the string table.
     */
    private static String threadName;
    
    /**
     * Length of the probed resource in bits, shared by all instances. The value -1 means no probe
     * has finished yet; once it is set, later loaders reuse it and do not probe again.
     */
    private static long knownBits;

    private vxmPlayer player;

    private Thread workerThread;
    
    private volatile boolean stopRequested;
    
    private byte[] buffer;

    private PipedOutputStream messageOut;
    private PipedOutputStream audioOut;

    /**
     * Values published by run: 1 while opening, 2 while probing, 3 after the header is parsed and
     * the pipes exist, 4 while opening the chosen variant, 5 while streaming, and -1 after a
     * reported failure.
     */
    volatile int state;
    volatile long durationMicros;
    volatile double frameRate;
    volatile double videoByteRate;
    volatile double audioByteRate;
    volatile boolean hasAudio;
    volatile DataInputStream dataIn;
    volatile PipedInputStream messageIn;
    volatile PipedInputStream audioIn;

    int reserved;
    
    static {
        threadName = StringTable.Strings.get(862);
        knownBits = -1;
    }

    /**
     * run reads player.mediaUrl as soon as the thread starts, so the player must already hold it.
     */
    AudioStreamLoader(vxmPlayer player) {
        this.buffer = new byte[1024];
        this.player = player;
        workerThread = new Thread(this, threadName);
        workerThread.start();
    }

    public final void run() {
        // Names the current step for the error dialog. It is set to null once setup ends, so a
        // later IOException sets state -1 without showing a dialog.
        String errorContext = "";
        try {
            state = 1;
            errorContext = StringTable.Strings.get(636);
            InputStream inputstream = openStream(player.mediaUrl, false);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            byte headerBuf[] = new byte[9];
            datainputstream.readFully(headerBuf);
            // Header is little-endian. Bytes 0-1 must equal 5, byte 4 holds the stream count
            // (0..255), and bytes 5-8 are multiplied by 1000 into durationMicros.
            if(5L != readUShort(headerBuf, 0))
                throw new IOException(StringTable.Strings.get(668));
            int streamCount = 0xff & headerBuf[4];
            durationMicros = 1000L * readUInt(headerBuf, 5);
            // Each table entry takes 16 bytes, and the 4 bytes after the last entry are read only
            // to move past them. For example, 3 streams read 52 bytes.
            byte tableBuf[] = new byte[16 * streamCount + 4];
            datainputstream.readFully(tableBuf);
            long startBits[] = new long[streamCount];
            long lengthBits[] = new long[streamCount];
            long endBits[] = new long[streamCount];
            int widths[] = new int[streamCount];
            int heights[] = new int[streamCount];
            double offsets[] = new double[streamCount];
            for(int k = 0; k < streamCount; k++) {
                // Entry layout: bytes 0-3 are the start, 4-7 the length (end is start plus
                // length), 8-9 the width, 10-11 the height, and 12-15 are scaled by 1e-6.
                endBits[k] = startBits[k] = readUInt(tableBuf, 16 * k);
                endBits[k] += lengthBits[k] =  readUInt(tableBuf, 4 + 16 * k);
                widths[k] = readUShort(tableBuf, 8 + 16 * k);
                heights[k] = readUShort(tableBuf, 10 + 16 * k);
                offsets[k] = 1E-006D *  readUInt(tableBuf, 12 + 16 * k);
            }
            
            int streamIndex = 0;
            String urlStr = player.mediaUrl.toExternalForm();
            // Only when the URL's last ten characters equal the string-table entry is a variant
            // chosen and opened from its own URL. Otherwise stream 0 is read from this same
            // connection, past the table.
            boolean extraStreams = urlStr.substring(-10 + urlStr.length()).equals(StringTable.Strings.get(708));
            if(extraStreams) {
                datainputstream.close();
                if(1 < streamCount) {
                    int i = 0;
                    if(-1L  == knownBits) {
                        state = 2;
                        LengthProbe lengthprober = new LengthProbe(urlStr.substring(0, -10 + urlStr.length()) + StringTable.Strings.get(719));
                        synchronized(lengthprober) {
                            // Polls the busy probe, waiting 20 ms per step. Every 25th step sets
                            // the status instead of waiting: text at multiples of 50 and null at
                            // the other multiples of 25, so the message blinks.
                            for(; lengthprober.isBusy(); i++)
                                if(0 == i % 25)
                                    player.setStatus(0 == i % 50 ? StringTable.Strings.get(727) : null);
                                else
                                    lengthprober.wait(20L);
                        }
                        player.setStatus(null);
                        // Turns the probed byte count into bits to compare with endBits; for
                        // example, 1000 bytes give 8000.
                        knownBits = lengthprober.getLength() << 3;
                    }
                    // The first pass finds the entry with the smallest end, as a fallback. The
                    // second pass takes the largest end still below knownBits. With ends 100, 300
                    // and 500 and knownBits 400, the entry ending at 300 is chosen; with knownBits
                    // 50 none qualifies and the entry ending at 100 stays.
                    int greatestIndex = 0;
                    for(int i1 = 0; i1 < streamCount; i1++)
                        if(endBits[i1] < endBits[greatestIndex])
                            greatestIndex = i1;
                    for(int l = 0; l < streamCount; l++)
                        if(knownBits > endBits[l] && endBits[l] > endBits[greatestIndex])
                            greatestIndex = l;
                    streamIndex = greatestIndex;
                }
            }
            player.width = widths[streamIndex];
            player.height = heights[streamIndex];
            frameRate = offsets[streamIndex];
            // The start and length values are divided by 8; for example, 64000 gives 8000.
            videoByteRate = startBits[streamIndex] >> 3;
            audioByteRate = lengthBits[streamIndex] >> 3;
            // Tag 1 records go to the audio pipe only when vxmPlayer.backend is non-zero and the
            // rate is positive; otherwise they are skipped.
            hasAudio = 0 != vxmPlayer.backend && 0.0D < audioByteRate;
            // messageIn and audioIn are set before state becomes 3.
            messageOut = new PipedOutputStream();
            messageIn = new PipedInputStream(messageOut);
            audioOut = new PipedOutputStream();
            audioIn = new PipedInputStream(audioOut);
            int tagFilterArr[] = {
                1, 3, 4, 1, 5, 6, 1, 4
            };
            state = 3;
            // Blocks until another thread notifies this loader. The interrupt sent by stopLoader
            // ends run here through the InterruptedException handler.
            synchronized(this) {
                wait();
            }
            if(extraStreams) {
                state = 4;
                errorContext = StringTable.Strings.get(750);
                // The variant URL is the base without its last ten characters, followed by a
                // string, the chosen index and another string. Its 29-byte header must again start
                // with 5.
                inputstream = openStream(new URL(urlStr.substring(0, -10 + urlStr.length()) + StringTable.Strings.get(780) + streamIndex + StringTable.Strings.get(782)), false);
                DataInputStream datainputstream1 = new DataInputStream(inputstream);
                byte byteArr1[] = new byte[29];
                datainputstream1.readFully(byteArr1);
                if(5L != readUShort(byteArr1, 0))
                    throw new IOException(StringTable.Strings.get(788));
            }
            errorContext = null;
            dataIn = new DataInputStream(new RecordInputStream(inputstream, tagFilterArr));
            // Setting state 5 and calling notifyAll under the monitor lets threads waiting on this
            // loader find dataIn ready.
            synchronized(this) {
                state = 5;
                notifyAll();
            }
            long lastTimestamp = 0L;
            byte byteArr2[] = new byte[4];
            while(!stopRequested) {
                // Each record starts with 4 bytes: a 24-bit little-endian length, then a tag in
                // the last byte, which is cleared before the length is read. For example, 10 02 00
                // 01 gives tag 1 and length 528.
                dataIn.readFully(byteArr2);
                byte tag = byteArr2[3];
                byteArr2[3] = 0;
                int length = (int)readUInt(byteArr2, 0);
                PipedOutputStream outputStream;
                
                if(0 == tag)
                    outputStream = messageOut;
                else
                if(1 == tag && hasAudio) {
                    outputStream = audioOut;
                    // Stamps each later seek point with the number of audio payload bytes routed
                    // so far.
                    lastTimestamp += length;
                } else
                if(3 == tag && hasAudio && 4 == length) {
                    dataIn.readFully(byteArr2, 0, 4);
                    if(null != player.pcmStream)
                        player.pcmStream.addSeekPoint(lastTimestamp, (short)readUShort(byteArr2, 0) - (short) readUShort(byteArr2, 2));
                    continue;
                } else {
                    // skip may move less than asked, so it repeats until the whole record is
                    // passed; it moves nothing only at the end of the stream.
                    for(long skipped; 0 < length; length -= skipped)
                        if(0 == (skipped = dataIn.skip(length)))
                            throw new EOFException();
                    continue;
                }
                // Copies in pieces of at most 1024 bytes. A pipe write blocks until its reader has
                // drained enough room.
                while(0 < length) {
                    int i = length > 1024 ? 1024 : length;
                    dataIn.readFully(buffer, 0, i);
                    length -= i;
                    outputStream.write(buffer, 0, i);
                }
            }
        } catch(InterruptedException _ex) {
        	
        } catch(IOException ex) {
        	
            // An IOException that follows a stop request is ignored; any other sets state -1.
            if(!stopRequested) {
                state = -1;
                if(null != errorContext)
                    MessageDialog.showMessage(errorContext + StringTable.Strings.get(827) + ex.getMessage());
            }
        }
        try {
            // dataIn exists only after both pipes do. The flush is skipped after a failure, and
            // closing the write ends lets the readers see end of stream.
            if(null != dataIn) {
                dataIn.close();
                if(-1 != state) {
                    messageOut.flush();
                    audioOut.flush();
                }
                messageOut.close();
                audioOut.close();
            }
        }
        catch(Exception _ex) { }
        // If stopLoader asked for the stop, clearing the flag releases its polling loop. If run
        // ended on its own, workerThread is cleared first, so stopLoader neither interrupts nor
        // joins the current thread.
        synchronized(this) {
            if(stopRequested) {
                stopRequested = false;
                notify();
            } else {
                workerThread = null;
                stopLoader();
            }
        }
    }

    /**
     * Runs under this object's monitor; wait(20) releases it so the final block of run can enter
     * and clear stopRequested.
     */
    final synchronized void stopLoader() {
        stopRequested = true;
        if(null != workerThread && workerThread.isAlive())
            try {
                // Closing the pipes' read ends fails a write that waits on a full pipe, and the
                // interrupt ends a wait for the start. Run clears stopRequested when it finishes, so
                // this polls every 20 ms before joining.
                if(null != audioIn) {
                    messageIn.close();
                    audioIn.close();
                }
                workerThread.interrupt();
                while(stopRequested)
                    wait(20L);
                workerThread.join();
            }
            catch(Exception _ex) { }
        workerThread = null;
    }

    /**
     * Little-endian unsigned 16 bits; for example, bytes 34 12 give 0x1234.
     */
    private static final int readUShort(byte abyte0[], int i) {
        return (0xff & abyte0[i]) + ((0xff & abyte0[i + 1]) << 8);
    }

    /**
     * Little-endian unsigned 32 bits. The top byte is widened to long before shifting, so values
     * at or above 2^31 stay positive; for example, 01 00 00 80 gives 2147483649.
     */
    private static final long readUInt(byte abyte0[], int i) {
        return (0xff & abyte0[i]) + ((0xff & abyte0[i + 1]) << 8) + ((0xff & abyte0[i + 2]) << 16) + ((long)(0xff & abyte0[i + 3]) << 24);
    }

    /**
     * Up to three attempts, 500 ms apart, each on a new connection, retried only on
     * FileNotFoundException. Any other IOException propagates at once. The flag sets useCaches.
     */
    private InputStream openStream(URL url, boolean flag) throws IOException {
        FileNotFoundException filenotfoundexception = null;
        try {
            int i = 0;
            do {
                // A stop request ends the retries before the next attempt.
                if(stopRequested || i >= 3)
                    break;
                if(0 < i)
                    try {
                        // An interrupt during the pause is ignored, and the next attempt runs.
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException _ex) { }
                try {
                    URLConnection urlconnection = url.openConnection();
                    urlconnection.setUseCaches(flag);
                    return urlconnection.getInputStream();
                }
                catch(FileNotFoundException filenotfoundexception1) {
                    filenotfoundexception = filenotfoundexception1;
                    i++;
                }
            } while(true);
            throw filenotfoundexception;
        }
        catch(IOException ioexception) {
            throw ioexception;
        }
    }
}
