/*
 * Forwards each OutputStream call unchanged to the stream held in the protected out field, so a
 * subclass can override a single method, as ProgressOutputStream does for ranged writes.
 */
package com.pelmeren.aimp.rc.upload.progress;

import java.io.IOException;
import java.io.OutputStream;

/** Simple OutputStream which delegates to an underlying 'real' OutputStream. */
public class DelegatingOutputStream extends OutputStream {
    protected OutputStream out;

    public DelegatingOutputStream(final OutputStream outputStream) {
        this.out = outputStream;
    }

    public void close() throws IOException {
        out.close();
    }
    public void flush() throws IOException {
        out.flush();
    }
    /**
     * Goes straight to out rather than through the ranged write, so an override of that method
     * never sees these bytes.
     */
    public void write(final byte[] buffer) throws IOException {
        out.write(buffer);
    }
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {
        out.write(buffer, offset, count);
    }
    public void write(final int oneByte) throws IOException {
        out.write(oneByte);
    }
}
