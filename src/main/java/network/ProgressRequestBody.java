/*
 * writeTo wraps the given sink in a counting sink, has the wrapped body write into it, and then
 * flushes. The listener is called from inside write, on the thread that sends the request.
 */
package network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps an upload body and reports the bytes written so far after every write.
 */
public final class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }

    public final RequestBody body;
    public final ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once per writeTo; it is -1 if the wrapped body does not know its length, and the
        // listener then gets -1.
        final long contentLength = contentLength();
        // The Okio buffer in front collects small writes, so progress arrives per chunk handed to
        // the forwarding sink, not per call of the wrapped body.
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            // A fresh counter for each writeTo, so a retried send reports from zero again.
            long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counted only after the write to the real sink has returned; a failing write
                // throws before any report.
                bytesWritten += byteCount;
                listener.onProgress(bytesWritten, contentLength);
            }
        });
        body.writeTo(counting);
        // Without this flush, the bytes still held in the buffer would neither reach the request
        // nor be reported.
        counting.flush();
    }
}
