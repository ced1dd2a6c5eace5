package storage;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffers come from, and go back to, a ByteArrayPool.
 */
public class PooledByteStream extends ByteArrayOutputStream {
    private static final int DEFAULT_SIZE = 256;

    private final ByteArrayPool pool;

    /** size is the expected length (-1 when unknown). */
    public PooledByteStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        buf = pool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    private void expand(int extra) {
        if (count + extra <= buf.length) {
            return;
        }
        byte[] newBuf = pool.getBuf((count + extra) * 2);
        System.arraycopy(buf, 0, newBuf, 0, count);
        pool.returnBuf(buf);
        buf = newBuf;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        expand(len);
        super.write(b, off, len);
    }

    @Override
    public synchronized void write(int b) {
        expand(1);
        super.write(b);
    }

    @Override
    public void close() {
        pool.returnBuf(buf);
        buf = null;
    }
}
