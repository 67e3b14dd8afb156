package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the media records, whose bytes the file format stores XORed with the key, the key's
 * entries taken in turn from the first record byte on.
 */
final class RecordInputStream extends FilterInputStream {
    private final int key[];
    private long position;

    RecordInputStream(InputStream in, int key[]) {
        super(in);
        this.key = key;
    }

    public final int read() throws IOException {
        int c = in.read();
        // Key entries are ints, so the result is masked to a byte; e.g. byte 0x07 with entry 3
        // gives 0x04.
        return -1 == c ? c : 0xff & (c ^ key[(int)(position++ % key.length)]);
    }

    public final int read(byte b[], int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Only the n bytes actually read are decoded; at the end of the stream n is -1 and none
        // are.
        for(int i = 0; i < n; i++)
            b[off + i] ^= key[(int)(position++ % key.length)];
        return n;
    }

    /**
     * Skipped bytes still move the key along, so they are read through.
     */
    public final long skip(long n) throws IOException {
        // At most 1024 bytes go per call, so a caller wanting more must loop until skip has
        // covered them.
        byte scratch[] = new byte[(int)Math.min(n, 1024L)];
        int got = read(scratch, 0, scratch.length);
        return got < 0 ? 0 : got;
    }
}
