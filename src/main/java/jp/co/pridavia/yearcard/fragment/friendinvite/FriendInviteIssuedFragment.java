/*
 * Shows the coupon code passed in the launching intent and lets the user share it as plain text
 * through the system chooser. The displayed code comes from the intent extra, but the shared text
 * reads the code stored in CouponPrefs. The start fragment writes both with the same value before
 * it opens this screen, so the two normally match.
 */
package jp.co.pridavia.yearcard.fragment.friendinvite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.fragment.HostedFragment;
import jp.co.pridavia.yearcard.util.CouponPrefs;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class FriendInviteIssuedFragment extends HostedFragment implements View.OnClickListener{

    private ImageButton inviteButton;
    private TextView couponCodeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_invite_issued, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inviteButton = (ImageButton) view.findViewById(R.id.button_friend_invite_invite);
        couponCodeText = (TextView) view.findViewById(R.id.text_friend_invite_coupon_code);

        FragmentActivity activity = getActivity();
        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(activity);
        inviteButton.setOnTouchListener(touchListener);
        inviteButton.setOnClickListener(this);

        // Read from the hosting activity's intent rather than from fragment arguments; if the
        // extra is missing, the value is null and the text view shows empty text.
        String couponCode = getActivity().getIntent().getStringExtra("couponCode");
        couponCodeText.setText(couponCode);
    }

    private void shareCouponCode() {
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getActivity());
        intentBuilder.setChooserTitle("友だち招待");
        intentBuilder.setSubject("このクーポンを使って、年賀状を頼もう！");
        // The shared code comes from stored preferences, not from the text view, so it depends on
        // CouponPrefs having been set before this screen opens.
        intentBuilder.setText("クーポンコード：" + CouponPrefs.getCouponCode(getActivity()));
        intentBuilder.setType("text/plain");
        intentBuilder.startChooser();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_friend_invite_invite:
                shareCouponCode();
                break;
        }
    }
}
