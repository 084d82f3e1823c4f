/*
 * Wraps another HTTP entity so a listener hears the running byte count while its body is written
 * out. writeTo places a counting stream between the wrapped entity and the destination. After
 * every write, that stream calls the listener with the bytes written so far and the length read
 * from the wrapped entity at construction.
 */
package com.cybevik.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 写出内容时通过 ProgressListener 报告已写出的字节数
 */
public class ProgressEntity extends HttpEntityWrapper {
    private long contentLength;
    private ProgressListener listener;

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        ProgressOutputStream progressOutputStream = null;
        // Skips wrapping when there is no listener or the stream already counts, so nested
        // progress entities do not report the same bytes twice.
        if (listener != null && !(outstream instanceof ProgressOutputStream)) {
            progressOutputStream = new ProgressOutputStream(outstream, listener, contentLength);
        }
        super.writeTo(progressOutputStream == null ? outstream : progressOutputStream);
    }

    protected ProgressEntity(HttpEntity wrapped, ProgressListener listener) {
        super(wrapped);
        this.listener = listener;
        // Read once; by the HttpEntity contract this is negative when the length is unknown, and
        // it is passed on unchanged as total.
        this.contentLength = wrapped.getContentLength();
    }

    static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;
        private final long total;

        ProgressOutputStream(final OutputStream out, final ProgressListener listener,
                final long total) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            this.total = total;
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.transferred += 1;
            this.listener.onProgress(transferred, total);
        }

        @Override
        public void write(byte[] buffer, int offset, int len) throws IOException {
            out.write(buffer, offset, len);
            this.transferred += len;
            // Cumulative: writing 4096 then 1000 bytes of a 5096-byte body reports (4096, 5096)
            // and then (5096, 5096).
            this.listener.onProgress(transferred, total);
        }

    }

    public static interface ProgressListener {

        void onProgress(long transferred, long total);

    }

}
