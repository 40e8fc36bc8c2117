// Stand-in for the YouTube embed player enum com.google.android.youtube.player.YouTubeInitializationResult.
package com.google.android.youtube.player

enum class YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
