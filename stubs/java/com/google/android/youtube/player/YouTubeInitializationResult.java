/*
 * Stand-in for YouTubeInitializationResult of the YouTube Android Player API
 * (com.google.android.youtube.player), which no registry serves. Only the result this stand-in
 * reports.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /** The YouTube service is not installed on this host. */
    SERVICE_MISSING
}
