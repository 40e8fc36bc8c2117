// Stand-in for the YouTube embed player helper com.google.android.youtube.player.YouTubeApiServiceUtil:
// the stand-in player plays nothing, so the service is reported missing and callers use their own player.
package com.google.android.youtube.player

import android.content.Context

object YouTubeApiServiceUtil {
    @JvmStatic
    fun isYouTubeApiServiceAvailable(context: Context): YouTubeInitializationResult =
        YouTubeInitializationResult.SERVICE_MISSING
}
