/*
 * Shows an address-service page in a WebView, with an entry button that becomes usable only after
 * the page finishes loading without an error. A tap passes the host's service check, makes sure an
 * auth token exists, records terms approval and opens a dialog to pick camera or photo library.
 * Once the matching runtime permission is granted, AddressServiceUploadListActivity starts with a
 * start action for that source. onClick returns early while isActive() holds, and each completed
 * path calls deactivateDefault so taps are accepted again.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.AddressServiceEntryActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceUploadListActivity;
import jp.co.pridavia.yearcard.fragment.HostedFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.AuthTokenManager;
import jp.co.pridavia.yearcard.util.PermissionRequester;
import jp.co.pridavia.yearcard.view.ButtonPressFeedback;

public class AddressServiceEntryFragment extends HostedFragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Button entryButton;

    /**
     * Holds the requester of the permission request in progress, so onRequestPermissionsResult can
     * forward the result to it; it is cleared after one delivery.
     */
    private PermissionRequester permissionRequest;

    public AddressServiceEntryFragment() {
        // Required empty public constructor
    }

    void loadAddressPage() {
        WebView webView = getView().findViewById(R.id.web_view);
        webView.loadUrl(getString(R.string.url_address_service));
    }


    /**
     * Half alpha marks the disabled state visually, in addition to blocking clicks.
     */
    void setButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            entryButton.setAlpha(1.0f);
            entryButton.setEnabled(true);
            return;
        }
        entryButton.setAlpha(0.5f);
        entryButton.setEnabled(false);

    }

    /**
     * loadFailed is reset on each page start, set on any reported resource error, and read when
     * loading finishes. For example, a load in which one resource fails leaves the button disabled
     * until a later load finishes cleanly.
     */
    void setupWebView() {
        final WebView webView = getView().findViewById(R.id.web_view);
        WebViewClient webViewClient = new WebViewClient() {

            boolean loadFailed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                setButtonEnabled(!loadFailed);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                loadFailed = true;
            }
        };
        // Installed before loadAddressPage in onViewCreated, so the first load's callbacks are
        // observed.
        webView.setWebViewClient(webViewClient);
    }


    /**
     * The camera and library starters differ only in the start_action extra: 1 for camera, 2 for
     * library. The receiving activity uses it to decide its first action.
     */
    void startCameraUpload() {
        FragmentActivity activity = getActivity();

        int actionId = 1;
        Intent intent = new Intent(activity, AddressServiceUploadListActivity.class);
        intent.putExtra("start_action", actionId);
        ActivityTransitions.startWithSlideRight(getActivity(), intent, 20);


    }
    void startLibraryUpload() {
        FragmentActivity activity = getActivity();

        int actionId = 2;
        Intent intent = new Intent(activity, AddressServiceUploadListActivity.class);
        intent.putExtra("start_action", actionId);
        ActivityTransitions.startWithSlideRight(getActivity(), intent, 20);

    }
    public void showPhotoSourceDialog() {

        final SelectPhotoDialogFragment dialog = SelectPhotoDialogFragment.newInstance();
        dialog.setSelectListener(new SelectPhotoDialogFragment.SelectListener() {

            @Override
            public void onTypeSelected(final SelectPhotoDialogFragment.Type type) {

                final Activity activity = getActivity();

                // Request code 10 is used for storage and 11 for camera, so the two requests can
                // be told apart.
                PermissionRequester permissionRequest = null;
                switch (type) {
                    case PhotoLibrary:
                        permissionRequest = new PermissionRequester(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                10,
                                activity.getString(R.string.permission_storage_message),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        );
                        break;
                    case Camera:
                        permissionRequest = new PermissionRequester(
                                Manifest.permission.CAMERA,
                                11,
                                activity.getString(R.string.permission_camera_message),
                                Manifest.permission.CAMERA
                        );
                        break;
                }
                // Stored on the fragment field, not just the local, so onRequestPermissionsResult
                // below can hand the result back to this requester.
                AddressServiceEntryFragment.this.permissionRequest = permissionRequest;
                // The request is made from the dialog fragment. The listener starts an upload only
                // when granted, and a denial just ends the flow.
                permissionRequest.requestPermissionFromFragment(dialog, new PermissionRequester.PermissionResultListener() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            switch (type) {
                                case Camera:
                                    startCameraUpload();
                                    break;
                                case PhotoLibrary:
                                    startLibraryUpload();
                                    break;
                            }
                        }
                    }
                });
            }

        });
        // The dialog hands the permission result back to this fragment.
        dialog.setTargetFragment(this, 0);
        // Shown with a null tag, so it cannot later be looked up by tag.
        dialog.show(requireFragmentManager(), null);
    }

    /**
     * Accepts taps on the entry button again, also after a tap that the service check refused.
     */
    public void onUploadFinished() {
        deactivateDefault();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing the active state before super means that returning from any started activity
        // lets the entry button work again.
        deactivateDefault();
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        // Ignores taps while a previous tap's flow is still active, so a double tap cannot open
        // two dialogs or two token prompts.
        if (isActive()) {
            return;
        }
        activateDefault();

        switch (v.getId()) {
            case R.id.entry_button:
                if (getActivity() instanceof AddressServiceEntryActivity) {
                    // When refused, the return leaves the active state set, so the button stays
                    // inert until onUploadFinished or onActivityResult clears it.
                    boolean allowed = ((AddressServiceEntryActivity) getActivity()).checkServiceAuth();
                    if (!allowed) {
                        return;
                    }
                }

                FragmentActivity fragmentActivity = getActivity();
                Context context = fragmentActivity;
                // Without a token the dialog opens only after ensureAuthToken succeeds. Terms
                // approval is recorded together with opening the dialog on both paths.
                if (!AuthTokenManager.hasAuthToken(context)) {
                    AuthTokenManager.ensureAuthToken(fragmentActivity, new AuthTokenManager.AuthCallback() {
                        @Override
                        public void onSuccess() {
                            deactivateDefault();
                            showPhotoSourceDialog();
                            AddressUtil.setTermApproved(getActivity(), true);
                        }

                        @Override
                        public void onCancel() {
                            deactivateDefault();
                        }
                    });
                    break;
                }
                // Token already present: the dialog opens straight away on this path.
                deactivateDefault();
                showPhotoSourceDialog();
                AddressUtil.setTermApproved(getActivity(), true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_service_entry, container, false);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * A result that arrives with no pending requester is dropped. Nulling the field makes each
     * requester receive at most one result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionRequest = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        entryButton = (Button) view.findViewById(R.id.entry_button);

        entryButton.setOnClickListener(this);

        ButtonPressFeedback feedbackListener = new ButtonPressFeedback(getActivity());
        entryButton.setOnTouchListener(feedbackListener);

        // Starts disabled; onPageFinished enables it only if no error was reported during that
        // load.
        setButtonEnabled(false);

        setupWebView();
        loadAddressPage();
    }
}
