/*
 * Decodes an Ogg Vorbis stream with JOrbis. flushOutput copies bytes from a StreamBuffer into a
 * pipe. decodeStream reads that pipe, parses three header packets and writes decoded samples into
 * a ring of slots, either little-endian 16-bit or mu-law bytes. A slot's bufferFill entry is -1
 * when free and otherwise holds the sequence number it was filled with. Each slot's byteBuffers
 * object is the lock and wait point shared with the thread that empties it. shutdown sets both
 * stop flags, wakes every wait and joins the feed and decode threads.
 */
package unnamed;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

/*
 * Decodes the piped stream into buffers of 16-bit PCM or 8-bit mu-law samples
 */
public final class PcmStreamer extends DecoderBase implements Runnable {

    /**
     * When true, every slot holds one mu-law byte per sample; otherwise it holds two bytes per
     * sample.
     */
    private boolean muLaw;

    private PipedInputStream pipeIn;

    private PipedOutputStream pipeOut;
    
    /**
     * Running count of bytes read from the pipe; a read at end of stream adds zero.
     */
    private long totalBytes;

    /**
     * Bytes copied into feedBuffer but not yet written to the pipe. The count is kept across loop
     * passes so the pipe write happens outside the reader lock.
     */
    private volatile int pendingBytes;

    private int frameBytes;
    
    byte pcmBuffers[][];

    int bufferLengths[];

    private SyncState syncState;
    private StreamState streamState;

    private Page page;
    private Packet packet;

    private Info info;

    private Comment comment;

    private DspState dspState;

    private Block block;

    volatile int status;

    /**
     * Each element is a two-long array: the audio byte offset, then -8 times the given value.
     */
    private Vector seekPoints = new Vector();


    /**
     * Both tables are indexed by magnitude 0 to 8159 and hold the encoded byte for a negative and
     * a positive sample.
     */
    private static byte muLawNegTable[]; 
    private static byte muLawPosTable[];
    /**
     * Segment upper ends, compared with the magnitude plus 33. The final -1 is never matched.
     */
    private static int muLawThresholds[] = {63, 127, 255, 511, 1023, 2047, 4095, 8191, -1};


    static {
        int j = 0;
        int k = 8159;
        muLawNegTable = new byte[k + 1];
        muLawPosTable = new byte[k + 1];
        // For magnitude i, l is i + 33 and j is the current segment. The code puts j in the high
        // nibble and four bits of l, shifted right by j + 1, in the low nibble, then inverts with
        // 0x7F for negative or 0xFF for positive. For example, i 0 gives l 33, j 0 and bits 0, so
        // 0x7F and 0xFF. j advances after the entry whose l equals its threshold, so only i 8159
        // reaches the else branch.
        for(int i = 0; i <= k; i++) {
            int l = i + 33;
            if(j < 8) {
                muLawNegTable[i] = (byte)((j << 4 | l >> j + 1 & 0xF) ^ 0x7F);
                muLawPosTable[i] = (byte)((j << 4 | l >> j + 1 & 0xF) ^ 0xFF);
            } else {
                muLawNegTable[i] = 0;
                muLawPosTable[i] = -128;
            }
            if(l == muLawThresholds[j])
                j++;
        }
    }

    /**
     * The flag selects mu-law, and i becomes the byteRate that getProgress divides by.
     * decodeThread starts running this object before the constructor returns.
     */
    PcmStreamer(StreamBuffer streambuffer, double d, boolean flag, int i) throws IOException {
        super(streambuffer, d, StringTable.Strings.get(403));
        muLaw = flag;
        byteRate = i;
        syncState = new SyncState();
        streamState = new StreamState();
        page = new Page();
        packet = new Packet();
        info = new Info();
        comment = new Comment();
        dspState = new DspState();
        block = new Block(dspState);
        syncState.init();
        // flushOutput writes pipeOut, and decodeStream reads the connected pipeIn.
        pipeOut = new PipedOutputStream(pipeIn = new PipedInputStream());
        decodeThread = new Thread(this, decodeThreadName);
        decodeThread.start();
    }
    
    /**
     * Copies under the reader.buffer lock but writes to the pipe outside it. notifyAll wakes
     * any thread waiting for room in that buffer. On error or eof the pipe is closed so the
     * reading side sees end of stream.
     */
    final void flushOutput() {
        try {
            while(!stopFeeding) {
                // A pending copy is written before new bytes are taken, so the pipe keeps the
                // order of the reader's buffer.
                if(0 < pendingBytes) {
                    pipeOut.write(feedBuffer, 0, pendingBytes);
                    pendingBytes = 0;
                } else {
                    synchronized(reader.buffer) {
                        if(0 < reader.available) {
                            System.arraycopy(reader.buffer, 0, feedBuffer, 0, reader.available);
                            pendingBytes = reader.available;
                            reader.available = 0;
                            reader.buffer.notifyAll();
                        } else
                        if(reader.error || reader.eof) {
                            pipeOut.close();
                            break;
                        } else
                            reader.buffer.wait();
                    }
                }
            }
        } catch(Exception _ex) { }
    }

    final int decodeStream() {
        try {
            (feedThread = new Thread(this, feedThreadName)).start();
            float ai[][][] = new float[1][][];
            int ai1[] = new int[1];
            // The first read takes at most 4096 bytes. Its first page must yield the
            // identification header, or the method stops through InterruptedException.
            int i = syncState.buffer(4096);
            totalBytes += i = Math.max(0, pipeIn.read(syncState.data, i, 4096));
            syncState.wrote(i);
            syncState.pageout(page);
            streamState.init(page.serialno());
            info.init();
            comment.init();
            if(0 > streamState.pagein(page) || 1 != streamState.packetout(packet) || 0 > info.synthesis_headerin(comment, packet))
                throw new InterruptedException();
            // Info keeps its two block sizes to itself: the identification header holds them in byte 28.
            int blockSizes[] = {1 << (packet.packet_base[packet.packet + 28] & 0xf), 1 << (packet.packet_base[packet.packet + 28] >> 4 & 0xf)};
            int k = 0;
            // Header phase: k counts results from streamState.packetout(packet) that are neither 0 nor
            // -1, and decoding needs two of them. A read of zero bytes, as the end of the stream (-1)
            // counts, before that aborts.
            while(k < 2 && !stopDecoding) {
                do {
                    if(k >= 2 || stopDecoding)
                        break;
                    int j = syncState.pageout(page);
                    if(0 == j)
                        break;
                    if(1 == j) {
                        streamState.pagein(page);
                        while(k < 2) {
                            j = streamState.packetout(packet);
                            if(0 == j)
                                break;
                            if(-1 == j)
                                throw new InterruptedException();
                            info.synthesis_headerin(comment, packet);
                            k++;
                        }
                    }
                } while(true);
                // When the buffered pages run out, another block of at most 4096 bytes is read
                // into the sync state.
                int j = syncState.buffer(4096);
                totalBytes += i = Math.max(0, pipeIn.read(syncState.data, j, 4096));
                if(0 == i && k < 2)
                    throw new InterruptedException();
                syncState.wrote(i);
            }
            dspState.synthesis_init(info);
            block.init(dspState);
            boolean flag = false;
            // Buffer count scales inversely with the smaller block size, e.g. 1024 gives 25600/1024 +
            // 1 = 26 buffers. Each buffer is sized by the larger value.
            int l = Math.min(blockSizes[0], blockSizes[1]);
            frameBytes = Math.max(blockSizes[0], blockSizes[1]);
            // The ring is built under this object's monitor; decodeState 0 and notifyAll tell
            // threads waiting on this object that the slots exist.
            synchronized(this) {
                bufferCount = (int)(25600.0 / l) + 1;
                pcmBuffers = new byte[bufferCount][];
                byteBuffers = new byte[bufferCount][];
                bufferFill = new int[bufferCount];
                bufferLengths = new int[bufferCount];
                for(k = bufferCount - 1; k >= 0; k--) {
                    pcmBuffers[k] = new byte[frameBytes];
                    byteBuffers[k] = new byte[1];
                    bufferFill[k] = -1;
                }
                decodeState = 0;
                notifyAll();
            }
            decode:
            do {
                if(flag)
                    break;
                while(!flag) {
                	int j;
                	// pageout 0 means more input is needed; -1 reports a gap, and the next page is
                	// tried.
                	if(0 == (j = syncState.pageout(page)))
                		break;
                	if(-1 == j)
                		continue;
                	streamState.pagein(page);
                    do {
	                    if(0 == (j = streamState.packetout(packet))) {
	                        // packetout 0 ends this page; the decode loop ends after the page
	                        // marked as end of stream.
	                        flag = 0 != page.eos();
	                        break;
	                    }
	                    if(-1 != j) {
	                    	// Only a packet that synthesis accepts goes into the DSP state. pcmout
	                    	// then reports how many samples are waiting, and each slot takes at
	                    	// most 4096 of them.
	                    	if(0 == block.synthesis(packet))
		                        dspState.synthesis_blockin(block);
	                    	while(0 < (j = dspState.synthesis_pcmout(ai, ai1))) {
	                            float af[] = ai[0][0];
	                            int i1 = ai1[0];
	                            int j1 = j < 4096 ? j : 4096;
	                            if(stopDecoding)
	                                break decode;
                                synchronized(byteBuffers[writeIndex]) {
                                    // A slot is filled only while its sequence is -1, and it is
                                    // written again only after another thread sets it back to -1.
                                    // Otherwise the decoder waits on that slot's lock unless it is
                                    // stopping, and dspState.synthesis_read(j1) is skipped.
                                    if(-1 == bufferFill[writeIndex]) {
                                        byte abyte0[] = pcmBuffers[writeIndex];
                                        int k1 = 0;
                                        if(muLaw) {
                                            for(int l1 = 0; l1 < j1; l1++) {
                                                // Scales to 16 bits, then shifts right by 2 into the
                                                // range the tables cover, clamping magnitudes above
                                                // 8159. For example, 0.5 gives 16383 >> 2 = 4095.
                                                int i2 = (int)(af[i1 + l1] * 32767F) >> 2;
                                                if(0 > i2) {
                                                    int j2 = -i2;
                                                    abyte0[k1++] = muLawNegTable[j2 > 8159 ? 8159 : j2];
                                                } else
                                                    abyte0[k1++] = muLawPosTable[i2 > 8159 ? 8159 : i2];
                                            }
                                        } else {
                                            for(int i2 = 0; i2 < j1; i2++) {
                                                int j2 = (int)(af[i1 + i2] * 32767F);
                                                if(j2 > 32767)
                                                    j2 = 32767;
                                                if(j2 < -32768)
                                                    j2 = -32768;
                                                // Low byte first, so each sample is little-endian;
                                                // for example, -2 gives FE FF.
                                                abyte0[k1++] = (byte)j2;
                                                abyte0[k1++] = (byte)(j2 >>> 8);
                                            }
                                        }
                                        // Marks these samples as consumed, so the next pcmout
                                        // starts after them.
                                        dspState.synthesis_read(j1);
                                        bufferLengths[writeIndex] = k1;
                                        // Each filled slot gets the next sequence value, and
                                        // notifyAll wakes a thread waiting for this slot.
                                        bufferFill[writeIndex] = ++sequence;
                                        byteBuffers[writeIndex].notifyAll();
                                        // writeIndex wraps to 0 after the last slot, which makes
                                        // the slots a ring.
                                        if(bufferCount == ++writeIndex)
                                            writeIndex = 0;
                                    } else if(!stopDecoding) {
                                        byteBuffers[writeIndex].wait();
                                    }
                                }
	                        }
	                    }
                    } while(true);
                }
                if(flag)
                    continue;
                int j;
				// A read of zero bytes, as the end of the stream (-1) counts, sets flag and ends the
				// decode loop.
				totalBytes += j = Math.max(0, pipeIn.read(syncState.data, j = syncState.buffer(4096), 4096));
				syncState.wrote(j);
				flag = 0 == j;
            } while(true);
        } catch(Exception _ex) { }
        // Returns the index of the slot the next write would use.
        return writeIndex;
    }

    final synchronized void addSeekPoint(long l, int i) {
        long al[] = new long[2];
        al[0] = l;
        // For example, l 5000 and i 3 store {5000, -24}.
        al[1] = -8L * i;
        seekPoints.addElement(al);
    }

    /**
     * Bytes waiting in the reader buffer plus bytes not yet piped, divided by byteRate. For
     * example, 8000 bytes at byteRate 16000 give 0.5.
     */
    final float getProgress() {
        float f;
        synchronized(reader.buffer) {
            f = (float)(reader.available + pendingBytes) / byteRate;
        }
        return f;
    }

    /**
     * Wakes the feeder waiting on reader.buffer and the decoder waiting on its current slot, and
     * closes pipeIn so a blocked read returns. For each live thread it then waits on this monitor
     * until that thread's stop flag has been cleared, then joins it.
     */
    final synchronized void shutdown() {
        stopFeeding = true;
        stopDecoding = true;
        synchronized(reader.buffer) {
            reader.buffer.notifyAll();
        }
        int i = writeIndex;
        if(null != byteBuffers) {
            synchronized(byteBuffers[i]) {
                byteBuffers[i].notifyAll();
            }
        }
        if(null != feedThread && feedThread.isAlive()) {
            if(null != pipeIn)
                try {
                    pipeIn.close();
                }
                catch(IOException _ex) { }
            while(stopFeeding)
                try {
                    wait();
                }
                catch(InterruptedException _ex) { }
            try {
                feedThread.join();
            }
            catch(InterruptedException _ex) { }
        }
        feedThread = null;
        if(null != decodeThread && decodeThread.isAlive()) {
            while(stopDecoding)
                try {
                    wait();
                }
                catch(InterruptedException _ex) { }
            try {
                decodeThread.join();
            }
            catch(InterruptedException _ex) { }
        }
        decodeThread = null;
        // Wakes any other thread still waiting on this object.
        notifyAll();
    }
}
