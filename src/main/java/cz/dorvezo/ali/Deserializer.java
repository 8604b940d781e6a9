/*
 * Presents a native engine stream as a java.io.InputStream. Both constructors are called from
 * native code. Each stream call is forwarded through DeserializerPtr to EngineStreams, with the
 * pointer object passed as the handle. Bulk reads go through a direct ByteBuffer that native code
 * fills and Java then copies out, looping until the request is met or the stream ends.
 */
package cz.dorvezo.ali;

import cz.dorvezo.libsoftphone.EngineStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A streaming deserializer
 */
public class Deserializer extends InputStream {
    private final DeserializerPtr mPtr;

    @JNI
    private Deserializer(DeserializerPtr ptr){
        mPtr = ptr;
    }

    private static class DeserializerPtr extends Pointer {

        @JNI
        private DeserializerPtr() {
            // 1024 * 1024 = 1,048,576 bytes, allocated once per pointer and reused for every
            // chunk.
            mDirectMemory = ByteBuffer.allocateDirect(1024 * 1024);
        }

        @JNI
        private final ByteBuffer mDirectMemory;

        @JNI
        int read() {
            return EngineStreams.read(this);
        }

        @JNI
        int readToDirectMem(int max) {
            return EngineStreams.readToDirectMem(this, mDirectMemory, max);
        }

        @JNI
        long skip(long byteCount) {
            return EngineStreams.skip(this, byteCount);
        }

        @JNI
        int available() {
            return EngineStreams.available(this);
        }

        @JNI
        void mark(int readlimit) {
            EngineStreams.mark(this, readlimit);
        }

        @JNI
        void reset() {
            EngineStreams.reset(this);
        }

        @JNI
        boolean markSupported() {
            return EngineStreams.markSupported(this);
        }
    }

    @JNI
    @Override public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @JNI
    @Override public int read(byte b[], int off, int len) throws IOException {
        // ret counts the bytes copied so far, and each chunk lands at off + ret. For len 10 with
        // chunks of 6 and then 4, ret ends at 10. If the stream ends after 6 bytes, the next chunk
        // returns -1 and the method returns 6. It returns -1 only when nothing was read, and 0
        // when len is 0.
        int ret = 0;
        while (len > 0) {
            int max = readChunk(b, off + ret, len);
            if (max == -1) {
                return ret == 0 ? -1 : ret;
            }
            ret += max;
            len -= max;
        }
        return ret;
    }

    private int readChunk(byte b[], int off, int len) throws IOException {
        ((Buffer) mPtr.mDirectMemory).rewind();
        int max = mPtr.readToDirectMem(len);
        if (max > 0) {
            ((Buffer) mPtr.mDirectMemory).rewind();
            mPtr.mDirectMemory.get(b, off, max);
        }
        return max;
    }

    @JNI
    @Override public long skip(long byteCount) throws IOException {
        return mPtr.skip(byteCount);
    }

    @JNI
    @Override public int available() throws IOException {
        return mPtr.available();
    }

    @Override
    public void close() throws IOException {
        mPtr.close();
    }

    @JNI
    @Override
    public synchronized void mark(int readlimit) {
        mPtr.mark(readlimit);
    }

    @JNI
    @Override
    public synchronized void reset() throws IOException {
        mPtr.reset();
    }

    @JNI
    @Override
    public boolean markSupported() {
        return mPtr.markSupported();
    }

    @JNI
    @Override public int read() throws IOException {
        return mPtr.read();
    }

}
