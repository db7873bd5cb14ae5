/*
 * The fragment owns the email field and the send button but not the flow. The text watcher reports
 * validity after every edit, the button only raises onSendRequested, and the host decides when to
 * call submitEmail with the entry id. submitEmail reads the field when it is called and reports
 * one onSendResult per request when a listener is set.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import io.fogl.nenga.R;

import java.net.HttpURLConnection;

import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.BaseResult;
import jp.co.pridavia.yearcard.util.AddressUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email input of the address service. The send button only asks the host to send through
 * CompleteListener.onSendRequested; submitEmail sends the address to the entry and reports the
 * result through CompleteListener.onSendResult.
 */
public class AddressServiceUserInfoInputFragment extends Fragment {

    private EditText emailEdit;

    private Button sendButton;

    /**
     * Optional; without it, edits are not reported.
     */
    private ValidityListener validityListener;

    /**
     * Optional; without it, send taps and send results are dropped.
     */
    private CompleteListener completeListener;

    public interface ValidityListener {
        void onValidityChanged(boolean valid);
    }

    /**
     * cause is the server's message, or null when there is none.
     */
    public interface CompleteListener {
        void onSendResult(boolean success, String cause);

        void onSendRequested();
    }

    public AddressServiceUserInfoInputFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the field's current text, untrimmed, so callers must wait until onViewCreated has run.
     */
    public String getEmail() {
        return emailEdit.getText().toString();
    }

    public boolean isEmailValid() {
        // Validity is recomputed from the current text on each call, and nothing is cached.
        return AddressUtil.isValidEmail(getEmail());
    }

    /**
     * Lets the host change the button, which this fragment itself never enables or disables.
     */
    public Button getSendButton() {
        return sendButton;
    }

    public void setValidityListener(ValidityListener listener) {
        this.validityListener = listener;
    }

    public void setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
    }

    public void hideKeyboard() {
        // Uses the email field's window token, so it needs the view created and the fragment
        // attached to an activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
    }

    /**
     * Only 200 and 201 count as success.
     */
    public void submitEmail(String entryId) {
        AddressApiService api = AddressUtil.createAddressApi();
        String token = AddressUtil.getAuthToken(getActivity());

        // The email is read here, at submit time, not at the moment the button was tapped.
        Call<BaseResult> call = api.updateAddressEntries(token, entryId, getEmail());

        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                boolean isComplete = response.code() == HttpURLConnection.HTTP_OK ||
                        response.code() == HttpURLConnection.HTTP_CREATED;
                if (completeListener != null) {
                    if (isComplete) {
                        completeListener.onSendResult(true, null);
                    } else {
                        // Any other status passes the server's parsed message as the cause.
                        completeListener.onSendResult(false, AddressUtil.parseErrorMessage(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                if (completeListener != null) {
                    // A transport failure has no server message, so the cause is null.
                    completeListener.onSendResult(false, null);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_address_service_user_info_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailEdit = (EditText) view.findViewById(R.id.email_edit_text);
        sendButton = (Button) view.findViewById(R.id.email_send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completeListener != null) {
                    // The tap does not check validity; the host must call isEmailValid itself or
                    // rely on onValidityChanged.
                    completeListener.onSendRequested();
                }
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validityListener != null) {
                    // Runs after every edit, so the host gets a value for each keystroke, even
                    // when validity has not changed.
                    validityListener.onValidityChanged(isEmailValid());
                }
            }
        });
    }
}
