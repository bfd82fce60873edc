// Stand-in for the YouTube Android Player API (not served here): result of the service check and of player initialization.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
