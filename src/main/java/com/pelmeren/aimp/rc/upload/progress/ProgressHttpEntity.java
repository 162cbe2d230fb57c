/*
 * Wraps an HttpEntity so that its content is written through a ProgressOutputStream. The listener
 * is thus told the size of each ranged write while the wrapped entity streams out.
 */
package com.pelmeren.aimp.rc.upload.progress;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class ProgressHttpEntity extends HttpEntityWrapper {

    public interface ProgressListener {
        /**
         * transferred is the byte count of a single write, not a running total.
         */
        void onProgress(int transferred);
    }

    private ProgressListener listener;

    public ProgressHttpEntity(final HttpEntity entity, final ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        entity.writeTo(new ProgressOutputStream(outputStream, listener));
    }

}
