/*
 * Stand-in for YouTubeInitializationResult of the YouTube Android Player API
 * (com.google.android.youtube.player), which no registry serves. Only the type that the app's
 * failure callback names: this stand-in's initialisation always succeeds, so it reports none.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
