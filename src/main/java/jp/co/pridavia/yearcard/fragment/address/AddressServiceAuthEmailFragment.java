/*
 * Collects an auth number, sends it with the stored entry id and the auth token to the address
 * API, and reacts to the reply. onViewCreated binds the edit text and button, then setupViews
 * installs one AuthInputListener as both click and text listener. Every edit re-runs
 * updateAuthButton, and only a tap on the enabled button calls sendAuthEmail. setEntryId must run
 * before that tap, and onEmailFilled fills in the address line separately.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.net.HttpURLConnection;

import jp.co.pridavia.yearcard.activity.AddressServiceAuthEmailActivity;
import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.BaseResult;
import jp.co.pridavia.yearcard.fragment.HostedFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.ButtonPressFeedback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for entering the auth number for the entry given to setEntryId; a 200 or 201 reply hands
 * control to AddressServiceAuthEmailActivity.startUpload.
 */
public class AddressServiceAuthEmailFragment extends HostedFragment {

    /**
     * Sent as the entry argument of authEmail; stays null until setEntryId is called.
     */
    private String entryId;

    private EditText authNumberEdit;

    private Button authButton;

    public AddressServiceAuthEmailFragment() {
        super();
    }
    /**
     * Only a host of that activity type reacts, so under any other host a successful reply changes
     * nothing on screen.
     */
    void showAuthResult() {
        if (getActivity() instanceof AddressServiceAuthEmailActivity) {
            ((AddressServiceAuthEmailActivity) getActivity()).startUpload();
        }
    }
    /**
     * The number is read from the edit text at tap time, and the context is captured before
     * enqueue so both callbacks use the activity that started the request.
     */
    void sendAuthEmail() {
        final Context context = getActivity();
        AddressApiService api = AddressUtil.createAddressApi();
        String number = authNumberEdit.getText().toString();
        // The request token comes from AddressUtil.getAuthToken, the same source the other
        // address requests in this package use.
        String token = AddressUtil.getAuthToken(context);

        // entryId is whatever setEntryId stored, or null if it was never called.
        Call<BaseResult> call = api.authEmail(token, entryId, number);

        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // For example, a 201 counts as complete, while a 204 or a 400 goes to
                // showResponseError.
                boolean isComplete = response.code() == HttpURLConnection.HTTP_OK ||
                        response.code() == HttpURLConnection.HTTP_CREATED;
                if (isComplete) {
                    showAuthResult();
                } else {
                    AddressUtil.showResponseError(context, response);
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                // Reached when no HTTP response arrived at all, so a busy message is shown instead
                // of a response error.
                AddressUtil.showApiBusyMessage(context);
            }
        });
    }
    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    void setupViews() {

        AuthInputListener listener = new AuthInputListener();
        authButton.setOnClickListener(listener);
        authNumberEdit.addTextChangedListener(listener);

        ButtonPressFeedback feedbackListener = new ButtonPressFeedback(getActivity());
        authButton.setOnTouchListener(feedbackListener);


        // The LengthFilter caps input at authNumberLength characters, so pasted longer text is cut
        // to six and the text length never goes above six.
        InputFilter[] fa = new InputFilter[1];
        int authNumberLength = 6;
        fa[0] = new InputFilter.LengthFilter(authNumberLength);
        authNumberEdit.setFilters(fa);

        // The same length is formatted into the hint, so hint and filter stay in step.
        authNumberEdit.setHint(getString(R.string.hint_auth_number, authNumberLength));

    }
    /**
     * Enabled only at exactly six characters: "12345" leaves the button disabled at half alpha,
     * and "123456" enables it. This 6 is a separate literal from authNumberLength in setupViews,
     * so both must change together.
     */
    void updateAuthButton() {

        String text = authNumberEdit.getText().toString();

        if (text.length() == 6) {
            authButton.setEnabled(true);
            authButton.setAlpha(1.0f);
            return;
        }
        authButton.setEnabled(false);
        authButton.setAlpha(0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            args.getString("PARAM_EMAIL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_service_auth_email, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        authNumberEdit = (EditText) view.findViewById(R.id.auth_number_edit_text);
        authButton = (Button) view.findViewById(R.id.auth_button);
        setupViews();
        // Run once here so the button starts disabled while the field is still empty, before any
        // text event fires.
        updateAuthButton();
    }

    /**
     * Shows the address the auth number was sent to.
     */
    public void onEmailFilled(String email) {
        // getView() must be non-null, so call this only after onViewCreated.
        TextView emailText = getView().findViewById(R.id.email_text);
        emailText.setText(email);
    }

    class AuthInputListener implements View.OnClickListener, TextWatcher {

        @Override
        public void onClick(View v) {
            // Only the auth button id triggers sending; any other view id is ignored.
            switch (v.getId()) {
                case R.id.auth_button:
                    AddressServiceAuthEmailFragment.this.sendAuthEmail();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs after each edit, so the button state follows the current length.
            updateAuthButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
