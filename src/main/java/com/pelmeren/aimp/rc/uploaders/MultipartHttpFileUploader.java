/*
 * Uploads one file to a web server as a multipart/form-data request with a single file part.
 * performUpload builds the part headers and computes the exact body length, because the connection
 * is opened in fixed-length streaming mode. It then writes the headers, streams the file in
 * buffer-sized chunks while reporting progress, and writes the closing boundary.
 * setProgressListener and setBufferSizeKb take effect only if called before performUpload.
 * getConnection exposes the open connection so the caller can read the response afterwards.
 */
package com.pelmeren.aimp.rc.uploaders;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Performs multipart uploading<br> Used to upload a file to remote
 * aimp-plugin's web server
 */
class MultipartHttpFileUploader {

    private static final String DEL = "--";
    private static final String NL = "\r\n";
    /**
     * Boundary of the form "SwA" + current milliseconds + "SwA", fixed for each instance and
     * shared by the Content-Type header and the body.
     */
    private final String START_BOUNDARY = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
    /**
     * Closing delimiter: "--", the boundary, "--" and CRLF; its byte length is counted in the body
     * size.
     */
    private final String ENDING_BOUNDARY = DEL + START_BOUNDARY + DEL + NL;

    private onUploadProgressListener mProgressListener;
    private HttpURLConnection mConnection;
    private int mBufferSize = 500000; // 500 kilobytes
    private File mFile;
    private String mUrl;

    /**
     * Constructs new instance of this Uploader
     *
     * @param fileName File to upload
     * @param url      URL of target server without parameters
     */
    MultipartHttpFileUploader(File fileName, String url) {
        mFile = fileName;
        mUrl = url;
    }

    public void setProgressListener(onUploadProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    public void setBufferSizeKb(int bufferSizeKb) {

        // Multiplies by 1000, not 1024; for example, 500 gives 500000 bytes, which equals the
        // default.
        mBufferSize = bufferSizeKb * 1000;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    public void performUpload(Header authHeader) throws Exception {

        long totalSize = mFile.length();

        byte[] byteBuffer = new byte[mBufferSize];
        DataInputStream inputStream = null;

        List<String> fileHeaders = getFileHeaders(mFile.getName());
        // Must equal the bytes actually written: the headers, the file and the closing boundary.
        long requestBodySize = getRequestBodySize(fileHeaders, mFile);

        // The length is narrowed to int for the fixed-length streaming mode.
        mConnection = connect(mUrl, (int) requestBodySize, authHeader);
        OutputStream outputStream = mConnection.getOutputStream();
        writeFileHeader(fileHeaders, outputStream);

        try {
            inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
            int bytesReadCount;
            int fullReadCount = 0;
            // For an empty file the loop is skipped and only the closing boundary follows the
            // headers, which still matches the computed size.
            if (inputStream.available() != 0) {
                while ((bytesReadCount = inputStream.read(byteBuffer)) > 0) {
                    writeBytes(outputStream, byteBuffer, bytesReadCount);
                    fullReadCount += bytesReadCount;
                    // a listener returning false cancels the upload, leaving the body unfinished
                    if (mProgressListener != null
                            && !mProgressListener.onUploadProgress(fullReadCount, totalSize)) {
                        return;
                    }
                }
            }
            // The closing boundary is written only after the whole file has been sent.
            finishMultipart(outputStream);
            outputStream.flush();
        } finally {
            if (inputStream != null) {
                // Only the file stream is closed here; the connection stays open for
                // getConnection.
                inputStream.close();
            }
        }
    }

    private List<String> getFileHeaders(String fileName) {

        List<String> headers = new ArrayList<>();
        // The part opens with "--" and the boundary on its own line.
        headers.add(DEL + START_BOUNDARY + NL);
        headers
                .add("Content-Disposition: form-data; name=\"\"; filename=\"" + fileName
                        + "\"" + NL);
        headers.add("Content-Type: application/octet-stream" + NL);
        headers.add("Content-Transfer-Encoding: binary" + NL);
        // The blank line ends the part headers; the raw file bytes start right after it.
        headers.add(NL);

        return headers;
    }

    private long getRequestBodySize(List<String> headers, File file) {
        long bodySizeBytes = 0;
        for (String s : headers) {
            // Counts with the same default-charset getBytes that writeFileHeader uses, so the
            // counted and written lengths agree.
            bodySizeBytes += s.getBytes().length;
        }
        bodySizeBytes += file.length();
        bodySizeBytes += ENDING_BOUNDARY.getBytes().length;
        return bodySizeBytes;
    }

    private HttpURLConnection connect(String url, int contentLength, Header authHeader) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        // Fixed-length mode streams the body without buffering it; the body must then be exactly
        // contentLength bytes.
        conn.setFixedLengthStreamingMode(contentLength);
        conn.setRequestProperty("Connection", "Keep-Alive");
        // The boundary given here must be the same one that frames the part in the body.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                + START_BOUNDARY);
        if (authHeader != null) {
            conn.setRequestProperty(authHeader.getName(), authHeader.getValue());
        }
        conn.connect();

        return conn;
    }

    private void writeFileHeader(List<String> headers, OutputStream os) throws IOException {
        for (String s : headers) {
            os.write(s.getBytes());
        }
    }

    private void writeBytes(OutputStream os, byte[] byteArray, int bytesReadCount)
            throws IOException {
        os.write(byteArray, 0, bytesReadCount);
    }

    private void finishMultipart(OutputStream os) throws IOException {
        os.write(ENDING_BOUNDARY.getBytes());
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Indicates about upload progress
     */
    interface onUploadProgressListener {
        /**
         * Called when uploader got portion of data
         *
         * @param uploaded    Already uploaded bytes number
         * @param totalLength Total upload size
         * @return True to continue uploading, false to stop it
         */
        boolean onUploadProgress(int uploaded, long totalLength);
    }

}
