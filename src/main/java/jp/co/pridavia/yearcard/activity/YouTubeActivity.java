/*
 * Plays one YouTube video under the shared title bar, switching to full screen while it plays.
 * onCreate lays out the title bar with a close label and invisible back controls, wires one
 * YouTubeClickListener, and initializes the YouTubePlayerView. On a fresh initialization
 * PlayerInitListener stores the player in youTubePlayer, cues the Intent's videoId, installs
 * PlayerStateListener and starts playback. PlayerStateListener turns full screen on when the video
 * starts and off when it ends. The hardware back key is swallowed, leaving the right title-bar
 * button as the way out.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.jsondata.bean.TutorialParam;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.OrientedScreenScale;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * Extends YouTubeBaseActivity rather than BaseActivity because a YouTubePlayerView has to be
 * hosted by that activity type.
 */
public class YouTubeActivity extends YouTubeBaseActivity {
    /**
     * Lock key 1 marks a back tap and 2 a right tap; once either is added, onClick ignores further
     * taps.
     */
    private LockKeyManager clickGuard = null;
    /**
     * Stays null until onInitializationSuccess runs on a non-restored initialization.
     */
    private YouTubePlayer youTubePlayer = null;

    private static class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {
        private WeakReference<YouTubeActivity> activityRef;

        PlayerStateListener(YouTubeActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
        }

        /**
         * youTubePlayer is assigned before this listener is installed, so it is set whenever this
         * callback fires.
         */
        @Override
        public void onVideoStarted() {
            ((YouTubeActivity) this.activityRef.get()).youTubePlayer.setFullscreen(true);
        }

        @Override
        public void onVideoEnded() {
            ((YouTubeActivity) this.activityRef.get()).youTubePlayer.setFullscreen(false);
        }

        @Override
        public void onLoaded(String s) {
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onAdStarted() {
        }
    }

    private static class PlayerInitListener implements YouTubePlayer.OnInitializedListener {
        private WeakReference<YouTubeActivity> activityRef;

        PlayerInitListener(YouTubeActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Does nothing when isRestored is true; youTubePlayer then stays null and no state
         * listener is attached.
         */
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean isRestored) {
            if (!isRestored) {
                YouTubeActivity activity = (YouTubeActivity) this.activityRef.get();
                String videoId = activity.getIntent().getStringExtra("videoId");
                activity.youTubePlayer = player;
                // cueVideo loads without playing, and play() starts it. The state listener is
                // installed in between, so onVideoStarted sees this start.
                player.cueVideo(videoId);
                player.setPlayerStateChangeListener(new PlayerStateListener(activity));
                player.play();
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        }
    }

    private static class YouTubeClickListener implements View.OnClickListener {
        private final WeakReference<YouTubeActivity> activityRef;

        YouTubeClickListener(YouTubeActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Back and right taps both finish with a slide-left transition; they differ only in the
         * lock key they add (1 or 2).
         */
        private void handleBackClick() {
            YouTubeActivity activity = (YouTubeActivity) this.activityRef.get();
            activity.clickGuard.addLockKey(Integer.valueOf(1));
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        private void handleRightClick() {
            YouTubeActivity activity = (YouTubeActivity) this.activityRef.get();
            activity.clickGuard.addLockKey(Integer.valueOf(2));
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        private void reloadWebView() {
            ((WebView) ((YouTubeActivity) this.activityRef.get()).findViewById(R.id.web_view)).reload();
        }

        @Override
        public void onClick(View view) {
            // Ignores taps while clickGuard is locked. Back-area ids go to handleBackClick,
            // btn_text_title to reloadWebView, and right-area ids to handleRightClick.
            if (!((YouTubeActivity) this.activityRef.get()).clickGuard.isLocked()) {
                switch (view.getId()) {
                    case R.id.text_title_back:
                    case R.id.layout_title_back:
                    case R.id.image_title_back_arrow:
                        handleBackClick();
                        return;
                    case R.id.btn_text_title:
                        reloadWebView();
                        return;
                    case R.id.layout_title_right:
                    case R.id.image_title_right:
                    case R.id.text_title_right:
                        handleRightClick();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Returns the parameter's movieID, or the tutorial video id string resource when param is
     * null.
     */
    public static String getVideoId(Context context, TutorialParam param) {
        return param != null ? param.movieID : context.getString(R.string.youtube_video_id_tutorial);
    }

    // 戻るキーを無効にする
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Action 0 is ACTION_DOWN and key 4 is KEYCODE_BACK. Only a back key-down is consumed;
        // every other event, including the back key-up, takes the normal path.
        if (event.getAction() != 0 || event.getKeyCode() != 4) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.activity_you_tube);
        View decorView = getWindow().getDecorView();
        Context context = getApplicationContext();
        Intent intent = getIntent();
        TitleBarHelper.layoutTitleBar(context, decorView);
        LinearLayout backPadding = TitleBarHelper.getBackLayout(decorView);
        ImageView backImageView = TitleBarHelper.getBackArrow(decorView);
        TextView backTextView = TitleBarHelper.getBackText(decorView);
        TextView titleText = TitleBarHelper.getTitleText(decorView);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(decorView);
        TitleBarHelper.getRightImage(decorView);
        TextView rightTextView = TitleBarHelper.getRightText(decorView);
        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.player_view);
        this.clickGuard = new LockKeyManager();
        YouTubeClickListener clickListener = new YouTubeClickListener(this);
        backPadding.setOnClickListener(clickListener);
        backImageView.setOnClickListener(clickListener);
        backTextView.setOnClickListener(clickListener);
        TitleBarHelper.setRightClickListener(decorView, clickListener);
        titleText.setText(intent.getStringExtra("title"));
        intent.getStringExtra("videoId");
        // The back arrow and text are INVISIBLE, so they take no taps, and only the right close
        // button can finish the activity.
        backImageView.setVisibility(4);
        backTextView.setText(R.string.common_title_back_to);
        backTextView.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.common_close);
        rightLayout.setVisibility(View.VISIBLE);
        new OrientedScreenScale(context, true);
        // Setup is asynchronous; success or failure arrives later in PlayerInitListener.
        playerView.initialize("YOUR_YOUTUBE_API_KEY", new PlayerInitListener(this));
    }
}
