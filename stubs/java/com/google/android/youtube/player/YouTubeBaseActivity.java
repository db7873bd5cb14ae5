/*
 * Stand-in for YouTubeBaseActivity of the YouTube Android Player API
 * (com.google.android.youtube.player), which no registry serves. Only what the app uses: a plain
 * Activity that YouTubeActivity extends.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
