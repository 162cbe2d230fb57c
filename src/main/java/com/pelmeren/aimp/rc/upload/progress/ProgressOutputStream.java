/*
 * Reports upload progress by passing the length of each ranged write to the listener after the
 * delegate write returns. A write that throws is not reported, the other write overloads pass
 * through uncounted, and a null listener turns reporting off.
 */
package com.pelmeren.aimp.rc.upload.progress;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends DelegatingOutputStream {
    private ProgressHttpEntity.ProgressListener listener;

    public ProgressOutputStream(final OutputStream outputStream, final ProgressHttpEntity.ProgressListener listener) {
        super(outputStream);
        this.listener = listener;
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {
        super.write(buffer, offset, count);
        if (listener != null) {
            listener.onProgress(count);
        }
    }
}
