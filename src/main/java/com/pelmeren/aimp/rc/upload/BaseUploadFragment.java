/*
 * Base for retained headless fragments that upload local files to a playlist while an
 * UploadProgressDialog shows the progress. Subclasses set arguments with prepareFragment, add
 * themselves with attachTo and call startUpload. UploadTask posts all files as one multipart body
 * wrapped in a ProgressHttpEntity, and its progress callback turns sent bytes into a percentage
 * for the dialog. The dialog calls attachDialog when it is created and cancelUpload when the user
 * closes it. On completion the fragment toasts, notifies the UploadListener and removes itself.
 */
package com.pelmeren.aimp.rc.upload;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.upload.progress.ProgressHttpEntity;

import java.io.File;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class BaseUploadFragment extends BaseFragment implements UploadProgressDialog.ProgressListener {
    private static final String progressTag = UploadProgressDialog.class.getName();
    private static final String fragmentTag = BaseUploadFragment.class.getName();

    private UploadListener listener;

    private UploadProgressDialog progressDialog;
    private UploadTask uploadTask;
    private long bytesUploaded;
    private List<File> files;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the fragment keeps the running UploadTask alive across activity recreation.
        // The recreated dialog re-registers through attachDialog.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The listener is searched on the target fragment and then the activity, and may be null;
        // onUploadDone checks it before use.
        listener = Utils.findListener(UploadListener.class, getTargetFragment(), getActivity());
    }

    @Override
    public void cancelUpload() {
        // cancel(false) does not interrupt the worker. The request is aborted by the progress
        // callback when the next chunk is reported.
        uploadTask.cancel(false);
    }

    @Override
    public void attachDialog(UploadProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public int getListId() {
        return getArguments().getInt("listId");
    }

    public void attachTo(BaseActivity target) {
        target.getSupportFragmentManager()
                .beginTransaction()
                .add(this, fragmentTag)
                .commit();
    }

    protected static void prepareFragment(BaseFragment fragment, int listId, Fragment target) {
        // An existing bundle is reused, so keys such as "files" set earlier by a subclass survive
        // next to "listId".
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putInt("listId", listId);
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
    }

    protected void startUpload(List<File> files) {
        this.files = files;
        uploadTask = new UploadTask();
        uploadTask.execute();
    }

    protected void removeSelf() {
        boolean noParent = getFragmentManager() == null;
        // Does nothing once the fragment is no longer attached to a manager.
        if (noParent) return;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private class UploadTask extends AsyncTask<Void, Integer, Void> {
        private HttpPost request;
        private boolean failed;
        private ProgressHttpEntity.ProgressListener progressListener = new ProgressHttpEntity.ProgressListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onProgress(int bytesIncrement) {
                // Bytes accumulate across callbacks. With 524288 of 2097152 bytes sent, the float
                // ratio 0.25 times 100 gives 25.
                bytesUploaded += bytesIncrement;
                // A percentage is published only while the dialog is showing.
                boolean isTimeToUpdate = progressDialog.isShowing();
                if (isTimeToUpdate) {
                    int progress = (int) (((float) bytesUploaded) /
                            request.getEntity().getContentLength() * 100f);
                    uploadTask.publishProgress(progress);
                }
                if (isCancelled() && !request.isAborted()) {
                    request.abort();
                }
            }
        };

        @Override
        protected void onPreExecute() {
            // The dialog's target is this fragment, so its onCreate calls attachDialog and may
            // replace this field with a recreated instance.
            progressDialog = UploadProgressDialog.newInstance(BaseUploadFragment.this);
            progressDialog.show(getFragmentManager(), progressTag);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                for (File file : files) {
                    // Each part is named after its file.
                    builder.addBinaryBody(file.getName(), file);
                }
                HttpEntity mainEntity = builder.build();
                // build the request
                String url = client.getUploadUrl(getListId());
                request = new HttpPost(url);
                request.setEntity(new ProgressHttpEntity(mainEntity, progressListener));
                // The response is closed unread, so only a thrown exception marks the upload as
                // failed.
                client.getApiClient().execute(request).close();
            } catch (Exception e) {
                // An exception caused by the user's abort is expected and is not reported as a
                // failure.
                if (request == null || !request.isAborted()) {
                    failed = true;
                    Utils.logException(e);
                }
            }
            // Marking the dialog finished before it is dismissed stops its onDestroyView from
            // calling cancelUpload.
            progressDialog.setFinished(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadDone(result);
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after cancel, so this runs only for
         * uploads that were not cancelled.
         */
        protected void onUploadDone(Void result) {
            progressDialog.dismissAllowingStateLoss();
            if (!failed) {
                Toast.makeText(getActivity(), R.string.upload_track_uploaded, Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onUploaded();
                }
            } else {
                Toast.makeText(getActivity(), R.string.loading_unexpected_error, Toast.LENGTH_LONG).show();
            }
            // remove self
            removeSelf();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        protected void onProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // Exactly one value is published per update, so only the first element is used.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismissAllowingStateLoss();
            // remove self
            removeSelf();
            Toast.makeText(getActivity(), R.string.upload_track_cancelled, Toast.LENGTH_LONG).show();
            super.onCancelled();
        }
    }

    public interface UploadListener {
        void onUploaded();
    }
}
