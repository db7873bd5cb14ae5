/*
 * Holds the upload progress view and tells the address API that an upload session's images are
 * complete. notifyImagesComplete builds a client with a RetryInterceptor of 3 and reports the
 * outcome to the caller's UploadCallback. When the fragment is shown again after being hidden, a
 * hosting UploadHost with a pending upload is asked to resume it.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import java.net.HttpURLConnection;

import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.CompleteResult;
import jp.co.pridavia.yearcard.upload.RetryInterceptor;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.address.UploadProgressView;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressServiceUploadFragment extends Fragment {

    /**
     * Null until onViewCreated, so getProgressView returns null before the view exists.
     */
    private UploadProgressView progressView;

    /**
     * Receives whether the completion notice succeeded, plus a message that is non-empty only for
     * transport failures.
     */
    public interface UploadCallback {
        void onNoticeResult(boolean success, String errorMessage);
    }
    /**
     * Implemented by the host activity; it is consulted only when this fragment becomes visible.
     */
    public interface UploadHost {
        boolean hasPendingUpload();

        void resumeUpload();
    }
    public AddressServiceUploadFragment() {
        // Required empty public constructor
    }

    public UploadProgressView getProgressView() {
        return progressView;
    }

    public void notifyImagesComplete(String sessionToken, final UploadCallback callback) {

        FragmentActivity activity = getActivity();
        OkHttpClient.Builder builder = AddressUtil.newHttpClientBuilder();
        builder.addInterceptor(new RetryInterceptor(3));
        AddressApiService api = AddressUtil.createAddressApiWithClient(builder);

        // requestToken comes from getAuthToken; sessionToken is supplied by the caller for
        // the session being completed.
        String requestToken = AddressUtil.getAuthToken(activity);

        Call<CompleteResult> call = api.noticeImagesComplete(requestToken, sessionToken);

        call.enqueue(new Callback<CompleteResult>() {

            @Override
            public void onFailure(Call<CompleteResult> call, Throwable t) {
                // The message comes from the exception and can be null.
                callback.onNoticeResult(false, t.getMessage());
            }

            @Override
            public void onResponse(Call<CompleteResult> call, Response<CompleteResult> response) {
                // A 200 or 201 gives true. Any other code, for example 500, gives false with an
                // empty message, so callers cannot tell HTTP errors from success by the message.
                boolean complete = response.code() == HttpURLConnection.HTTP_OK
                        || response.code() == HttpURLConnection.HTTP_CREATED;
                callback.onNoticeResult(complete, "");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_address_service_upload, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible triggers a resume check; hiding does nothing here.
        if (!hidden) {
            FragmentActivity activity = getActivity();
            if (activity instanceof UploadHost) {
                UploadHost host = (UploadHost) activity;
                boolean hasPendingUpload = host.hasPendingUpload();
                if (hasPendingUpload) {
                    host.resumeUpload();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = (UploadProgressView) view.findViewById(R.id.uploading_progress_view);
    }
}
