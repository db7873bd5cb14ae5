/*
 * Stand-in for YouTubePlayerView of the YouTube Android Player API
 * (com.google.android.youtube.player), which no registry serves. A plain FrameLayout: there is no
 * YouTube service on this host, so initialize reports SERVICE_MISSING through the listener, as the
 * real view does when the service is not installed.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
    }
}
