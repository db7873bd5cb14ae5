/*
 * uploadImages lists the files, resets and shows the progress bar, and hands the files to the
 * shared UploadManager. Only when every file succeeds does acceptEntry notify the server that the
 * images are complete, using a client with an added RetryInterceptor. Both failure paths meet in
 * notifyFailed, so onFailed is always followed by onFinished(false). The listener is optional;
 * with none set, results are dropped.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import java.io.File;
import java.net.HttpURLConnection;

import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.CompleteResult;
import jp.co.pridavia.yearcard.upload.RetryInterceptor;
import jp.co.pridavia.yearcard.upload.UploadManager;
import jp.co.pridavia.yearcard.util.AddressUtil;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the photos in the permanent "Address" folder to an entry and then accepts the entry.
 * The receipt number of the accepted entry goes to onNumberReceived; a failed upload or accept
 * goes to onFailed. onFinished comes last in both cases.
 */
public class AddressServiceUploaderFragment extends Fragment {

    /**
     * Assigned in onViewCreated, so uploadImages must not run before the view exists.
     */
    private ProgressBar progressBar;

    /**
     * May be null, and every callback checks it before use.
     */
    private UploadResultListener resultListener;

    public interface UploadResultListener {
        void onNumberReceived(String number);

        void onFailed();

        void onFinished(boolean success);
    }

    public AddressServiceUploaderFragment() {
        // Required empty public constructor
    }

    public void setResultListener(UploadResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * The progress bar counts the files that succeeded. An empty folder starts nothing.
     */
    public void uploadImages(final String entryId) {
        File[] files = AddressUtil.listFiles(getActivity(), true);

        // The max is the file count, so a full bar means every file succeeded; for example, 4
        // files with 3 successes stop at 3 of 4.
        progressBar.setMax(files.length);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        UploadManager.getInstance().upload(getActivity(), entryId, files, new UploadManager.UploadListener() {
            // The counter lives in this listener instance, so each upload call starts again from
            // zero.
            int fileCount = 0;

            @Override
            public void onFileStarted(File file) {
            }

            @Override
            public void onFileFailed(File file) {
            }

            @Override
            public void onFileSucceeded(File file) {
                // Only successes advance the bar, so failed or cancelled files leave it short.
                fileCount++;
                progressBar.setProgress(fileCount);
            }

            @Override
            public void onFileCancelled(File file) {
            }

            @Override
            public void onAllFinished(boolean allSucceeded) {
                if (allSucceeded) {
                    // Accept runs only when all files succeeded; otherwise the failure is reported
                    // and the server is never told the images are complete.
                    acceptEntry(entryId);
                } else {
                    notifyFailed();
                }
            }
        });
    }

    void acceptEntry(String entryId) {
        FragmentActivity activity = getActivity();
        OkHttpClient.Builder builder = AddressUtil.newHttpClientBuilder();
        builder.addInterceptor(new RetryInterceptor(3));
        AddressApiService api = AddressUtil.createAddressApiWithClient(builder);

        // The auth token is read from the activity at the time of the call.
        Call<CompleteResult> call = api.noticeImagesComplete(AddressUtil.getAuthToken(activity), entryId);

        call.enqueue(new Callback<CompleteResult>() {
            @Override
            public void onResponse(Call<CompleteResult> call, Response<CompleteResult> response) {
                // Only 200 and 201 count as success.
                boolean complete = response.code() == HttpURLConnection.HTTP_OK
                        || response.code() == HttpURLConnection.HTTP_CREATED;
                if (complete) {
                    if (resultListener != null) {
                        // The body is read only on 200 or 201, and its number field is passed to
                        // the listener unchanged.
                        resultListener.onNumberReceived(response.body().number);
                        // onFinished(true) follows onNumberReceived, so a listener already has the
                        // number when the finish arrives.
                        resultListener.onFinished(true);
                    }
                } else {
                    notifyFailed();
                }
            }

            @Override
            public void onFailure(Call<CompleteResult> call, Throwable t) {
                // Network and conversion failures are reported the same way as a bad status code.
                notifyFailed();
            }
        });
    }

    void notifyFailed() {
        if (resultListener != null) {
            resultListener.onFailed();
            // onFailed comes before onFinished(false), in the same order as the success path.
            resultListener.onFinished(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_address_service_uploader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bar can only be looked up once the layout has been inflated in onCreateView.
        progressBar = (ProgressBar) view.findViewById(R.id.upload_progress_bar);
    }
}
