/*
 * Shows an invite page in a WebView. A tap on the coupon button runs a chain of steps: obtain an
 * auth token, resolve an account id, ask the server to issue a coupon, then open the issued-coupon
 * screen. Each step either hands on to the next one, opens the login screen, or calls
 * deactivateDefault and shows an error. Login comes back by two routes: onActivityResult ends the
 * flow when login is cancelled, and a local login-success broadcast restarts the chain from the
 * token check. The receiver is registered in attachContext and removed in onDetach.
 */
package jp.co.pridavia.yearcard.fragment.friendinvite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.LoginActivity;
import jp.co.pridavia.yearcard.activity.friendinvite.FriendInviteIssuedActivity;
import jp.co.pridavia.yearcard.address.api.data.CouponCode;
import jp.co.pridavia.yearcard.fragment.HostedFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.AuthTokenManager;
import jp.co.pridavia.yearcard.util.CouponPrefs;
import jp.co.pridavia.yearcard.util.GuidUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendInviteStartFragment extends HostedFragment implements View.OnClickListener {

    private WebView webView;
    private ImageButton couponButton;

    /**
     * Delivered through LocalBroadcastManager, so only broadcasts sent inside this app reach it; a
     * login success resumes the invite flow from the token step.
     */
    BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_login_success".equals(intent.getAction())) {
                onLoginSuccess();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_invite_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = (WebView) view.findViewById(R.id.web_view_friend_invite);
        couponButton = (ImageButton) view.findViewById(R.id.button_friend_invite_coupon);

        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getActivity());
        couponButton.setOnTouchListener(touchListener);
        couponButton.setOnClickListener(this);

        webView.loadUrl(getString(R.string.friend_invite_url));
    }

    @Override
    protected void attachContext(Context context) {
        super.attachContext(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(loginSuccessReceiver, new IntentFilter("action_login_success"));
    }

    @Override
    public void onDetach() {
        // Unregisters from the same LocalBroadcastManager used in attachContext, and does so
        // before super.onDetach so that getActivity still returns the activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginSuccessReceiver);
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 belongs to the issued-coupon screen opened in requestCoupon; coming
            // back from it ends the flow whatever the result.
            case 1:
                deactivateDefault();
                break;
            // Request code 10 belongs to the login screen; after a successful login the flow goes
            // on through the broadcast receiver, not from here.
            case 10:
                if (resultCode != Activity.RESULT_OK) {
                    // login cancelled
                    deactivateDefault();
                }
                break;
        }
    }

    private void startCouponFlow() {
        // A tap is ignored while isActive() is true, so a second tap cannot start a parallel
        // request chain.
        if (isActive()) {
            return;
        }

        continueInvite();
    }

    private void onLoginSuccess() {
        continueInvite();
    }

    private void openLoginScreen() {
        Context context = getActivity();
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("isOnMultiPrint", true);
        // Request code 10 lets onActivityResult end the flow when the user cancels login.
        startActivityForResult(loginIntent, 10);
        getActivity().overridePendingTransition(R.animator.common_slide_in_bottom, R.animator.common_slide_no_move);
    }

    private void requestCoupon(String guid) {
        final Context context = getActivity();

        AddressUtil.createAddressApi().connectFUser(AuthTokenManager.getAuthToken(context), guid).enqueue(new Callback<CouponCode>() {
            @Override
            public void onFailure(Call<CouponCode> call, Throwable t) {
                deactivateDefault();
                AddressUtil.showApiBusyMessage(context);
            }

            @Override
            public void onResponse(Call<CouponCode> call, Response<CouponCode> response) {
                int status = response.code();
                // Statuses 200 and 201 both carry a coupon; any other status ends the flow and
                // shows the response error.
                switch (status) {
                    case 200:
                    case 201:
                        String couponCode = response.body().couponCode;

                        // Stored before launching so that the issued screen's share text, which
                        // reads CouponPrefs, matches the code sent in the intent extra.
                        CouponPrefs.setCouponCode(context, couponCode);

                        Intent intent = new Intent(context, FriendInviteIssuedActivity.class);
                        intent.putExtra("couponCode", couponCode);
                        // Request code 1 lets onActivityResult end the flow when the user comes
                        // back from the issued screen.
                        startActivityForResult(intent, 1);
                        getActivity().overridePendingTransition(R.animator.common_slide_in_right, R.animator.common_slide_out_left);
                        break;
                    default:
                        deactivateDefault();
                        AddressUtil.showResponseError(context, response);
                        break;
                }
            }
        });
    }

    private void continueInvite() {
        ensurePermissionThenProceed();
    }

    private void resolveAccountThenRequest() {
        final Context context = getActivity();
        String localGuid = GuidUtil.getSavedGuid(context);
        // A saved id skips the lookup. Otherwise a logged-in user gets an id fetched and saved for
        // next time, and anyone else is sent to the login screen.
        if (!localGuid.isEmpty()) {
            requestCoupon(localGuid);
        } else if (GuidUtil.isLoggedIn()) {
            GuidUtil.requestGuid(new GuidUtil.GuidCallback() {
                @Override
                public void onGuidReceived(String guid) {
                    GuidUtil.saveGuid(context, guid);
                    requestCoupon(guid);
                }

                @Override
                public void onGuidFailed(boolean requiresLogin) {
                    // Only a failure that requires login opens the login screen; any other failure
                    // ends the flow with a busy message.
                    if (requiresLogin) {
                        openLoginScreen();
                    } else {
                        deactivateDefault();
                        AddressUtil.showApiBusyMessage(context);
                    }
                }
            });
        } else {
            openLoginScreen();
        }
    }

    private void ensurePermissionThenProceed() {
        // Runs on every pass, including the pass restarted after login, before any token or
        // network step.
        activateDefault();

        final FragmentActivity activity = getActivity();

        // If a token is already present, the account step runs at once; otherwise ensureAuthToken
        // obtains one, and cancelling it ends the flow.
        if (AuthTokenManager.hasAuthToken(activity)) {
            resolveAccountThenRequest();
        } else {
            AuthTokenManager.ensureAuthToken(activity, new AuthTokenManager.AuthCallback() {
                @Override
                public void onSuccess() {
                    resolveAccountThenRequest();
                }

                @Override
                public void onCancel() {
                    deactivateDefault();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_friend_invite_coupon:
                startCouponFlow();
                break;
        }
    }
}
