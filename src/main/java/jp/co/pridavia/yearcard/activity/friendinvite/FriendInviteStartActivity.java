/*
 * Shows the first friend invite screen with the shared title bar, the invite title and a visible
 * back arrow, and closes when any back control is tapped. The activity is the click listener for
 * all three back views, and onClick sends each of them to goBack.
 */
package jp.co.pridavia.yearcard.activity.friendinvite;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.BaseActivity;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

public class FriendInviteStartActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_invite_start);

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
        // Each back view is wired to this, and onClick filters by id, so a view without one of the
        // three back ids does nothing.
        backLayout.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        backText.setOnClickListener(this);
    }

    private void goBack() {
        // Plain finish() with no custom slide transition.
        finish();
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
