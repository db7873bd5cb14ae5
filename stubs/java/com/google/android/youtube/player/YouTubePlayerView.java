/*
 * Stand-in for YouTubePlayerView of the YouTube Android Player API
 * (com.google.android.youtube.player), which no registry serves. On a device the player is a
 * service of another app; here this view is a plain player of its own, with no video decoding:
 * initialize hands the listener a player that cues a video (reporting loading, then loaded, and
 * showing the video's id where its picture would be) and plays it (reporting it started). Full
 * screen turns the host activity to landscape and back, as the player does on a phone. A video
 * has no length here, so it never ends by itself.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private enum State { EMPTY, LOADING, CUED, PLAYING }

    /** The player's events reach the app's listeners on the main thread, after the call that caused them. */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Where the video's picture would be: the id of the cued video. */
    private final TextView screen;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new TextView(context);
        screen.setGravity(Gravity.CENTER);
        addView(screen, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        main.post(() -> listener.onInitializationSuccess(this, new Player(), false));
    }

    private final class Player implements YouTubePlayer {
        private State state = State.EMPTY;
        private String videoId;
        private boolean playWhenCued;
        private boolean fullscreen;
        private int orientationBeforeFullscreen;
        private PlayerStateChangeListener listener;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            state = State.LOADING;
            playWhenCued = false;
            main.post(this::load);
        }

        private void load() {
            if (state != State.LOADING) {
                return;
            }
            if (listener != null) {
                listener.onLoading();
            }
            screen.setText(videoId);
            state = State.CUED;
            if (listener != null) {
                listener.onLoaded(videoId);
            }
            if (playWhenCued) {
                start();
            }
        }

        /** A play asked for while the video is still loading starts it once it is cued. */
        @Override
        public void play() {
            playWhenCued = true;
            if (state == State.CUED) {
                main.post(this::start);
            }
        }

        private void start() {
            if (state != State.CUED) {
                return;
            }
            state = State.PLAYING;
            if (listener != null) {
                listener.onVideoStarted();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (fullscreen == this.fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            Activity host = (Activity) getContext();
            if (fullscreen) {
                orientationBeforeFullscreen = host.getRequestedOrientation();
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                host.setRequestedOrientation(orientationBeforeFullscreen);
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
