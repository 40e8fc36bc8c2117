// Stand-in for the YouTube embed player fragment com.google.android.youtube.player.YouTubeEmbedSupportFragment:
// a plain fragment that keeps what it is given and plays nothing.
package com.google.android.youtube.player

import androidx.fragment.app.Fragment

class YouTubeEmbedSupportFragment : Fragment() {
    private var apiKey: String? = null
    private var embedConfigProvider: YouTubeEmbedConfigProvider? = null
    private var videoId: String? = null

    fun initialize(apiKey: String) {
        this.apiKey = apiKey
    }

    fun setEmbedConfigProvider(provider: YouTubeEmbedConfigProvider) {
        embedConfigProvider = provider
    }

    fun setVideo(videoId: String) {
        this.videoId = videoId
    }

    fun play() {}
}
