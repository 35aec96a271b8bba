/*
 * An OkHttp interceptor that pairs each request with the download listener registered for it. It
 * reads the id from the X-DProgress header, removes that listener from the pool and sends the
 * request on without the header. When there is both a listener and a body, it wraps the body so
 * that every read reports the running byte count and the declared length.
 */
package com.lannolix.eprintgo.retrofit_progress;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Takes the listener id out of a request's X-DProgress header and reports the response body's
 * progress to that listener as it is read.
 */
public class ProgressInterceptor implements Interceptor {
    static final String HEADER = "X-DProgress";
    private final ProgressListenerPool pool;

    public ProgressInterceptor(ProgressListenerPool pool) {
        this.pool = pool;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Removing the listener here means each id works only once; a request without the header
        // gives a null id and so a null listener.
        ProgressListener listener = pool.remove(request.header(HEADER));
        // The header carries only the pool id, so it is stripped before the request is sent on.
        Response response = chain.proceed(request.newBuilder().removeHeader(HEADER).build());
        if (listener == null || response.body() == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressBody(response.body(), listener)).build();
    }

    private static final class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final BufferedSource source;

        ProgressBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.source = Okio.buffer(new ForwardingSource(body.source()) {
                private long bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A result of -1 marks the end of the body and adds nothing to the count, but
                    // the listener is still called, so it gets a final update with the full total.
                    if (read != -1) {
                        bytesRead += read;
                    }
                    // contentLength is -1 when the response declares no length.
                    listener.update(bytesRead, body.contentLength());
                    return read;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            return source;
        }
    }
}
