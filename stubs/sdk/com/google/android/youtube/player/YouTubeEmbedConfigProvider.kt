// Stand-in for the YouTube embed player interface com.google.android.youtube.player.YouTubeEmbedConfigProvider
// (no registry serves this player).
package com.google.android.youtube.player

interface YouTubeEmbedConfigProvider {
    fun getEmbedConfigForVideo(videoId: String): String
}
