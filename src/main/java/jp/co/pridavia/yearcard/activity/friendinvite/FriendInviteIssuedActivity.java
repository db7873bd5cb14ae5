/*
 * Shows the screen that follows an issued friend invite: it loads its layout, sets up the shared
 * title bar with the invite title and a visible back arrow, and closes itself when any back
 * control is tapped. The activity is its own click listener, so every back view goes through
 * onClick and then goBack.
 */
package jp.co.pridavia.yearcard.activity.friendinvite;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.BaseActivity;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

public class FriendInviteIssuedActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_invite_issued);

        View decorView = getWindow().getDecorView();
        Context appContext = getApplicationContext();
        TitleBarHelper.layoutTitleBar(appContext, decorView);

        // Title and back button
        LinearLayout backLayout = TitleBarHelper.getBackLayout(decorView);
        ImageView backArrow = TitleBarHelper.getBackArrow(decorView);
        TextView backText = TitleBarHelper.getBackText(decorView);
        TextView titleText = TitleBarHelper.getTitleText(decorView);
        titleText.setText(R.string.title_friend_invite);
        backArrow.setVisibility(View.VISIBLE);
        // The layout, arrow and label all share this listener, and onClick checks the view id, so
        // tapping any of them leads back.
        backLayout.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        backText.setOnClickListener(this);
    }

    private void goBack() {
        // Closes with the slide-left transition rather than a bare finish().
        ActivityTransitions.finishWithSlideLeft(FriendInviteIssuedActivity.this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_title_back_arrow ||
                id == R.id.layout_title_back ||
                id == R.id.text_title_back) {
            goBack();
        }
    }
}
