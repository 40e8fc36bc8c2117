/*
 * Holds a snapshot of audio playback and carries it across Android Parcels. The snapshot is a
 * state code, an index into an audio list, a current time and a total time. Derived getters read
 * the list and index to give the playlist size, the current item and whether skipping back or
 * forward is possible. The companion compares two playlists item by item on their audio URL.
 */
package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable
import com.tallevel.grdroid.log.Log

class PlaybackData : Parcelable {

    var state: Int = 0
    var currentIndex: Int = 0
    var currentTime: Int = 0
    var totalTime: Int = 0
    var lstAudios: ArrayList<Audio>? = null

    val playlistSize: Int
        get() = lstAudios?.size ?: 0

    val currentAudio: Audio?
        get() = lstAudios?.get(currentIndex)

    val canSkipPrev: Boolean
        get() {
            // A null list counts as size 0, so both skip checks are false when there is no
            // playlist. For example, with size 3 and index 2, canSkipPrev is true and canSkipNext
            // is false.
            val size = lstAudios?.size ?: 0
            return size > 1 && currentIndex > 0
        }

    val canSkipNext: Boolean
        get() {
            val size = lstAudios?.size ?: 0
            // The size > 1 test is evaluated first, so the !! is only reached when the list
            // exists.
            return size > 1 && currentIndex < (lstAudios!!.size - 1)
        }

    val hasActiveState: Boolean
        get() = state >= 2 && state <= 5

    fun isState(state: Int): Boolean = this.state == state

    constructor()

    constructor(src: Parcel) {
        state = src.readInt()
        currentIndex = src.readInt()
        currentTime = src.readInt()
        totalTime = src.readInt()
        // A fresh list is created so readList has a target to fill. The read order must match
        // writeToParcel field for field.
        lstAudios = ArrayList()
        src.readList(lstAudios!!, Audio::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(state)
        dest.writeInt(currentIndex)
        dest.writeInt(currentTime)
        dest.writeInt(totalTime)
        dest.writeList(lstAudios)
    }

    override fun describeContents(): Int = 0

    companion object {

        @JvmStatic
        fun verifySamePlaylist(lstAudios1: ArrayList<Audio>?, lstAudios2: ArrayList<Audio>?): Boolean {
            // Playlists match only when both are non-null, have the same length and have equal
            // urlAudio at every index. Two empty lists count as the same playlist.
            if (lstAudios1 != null && lstAudios2 != null && lstAudios1.size == lstAudios2.size) {
                for (i in lstAudios1.indices) {
                    if (lstAudios1[i]?.urlAudio != lstAudios2[i]?.urlAudio) {
                        return false
                    }
                }
                return true
            } else {
                return false
            }
        }

        @JvmField
        var CREATOR: Parcelable.Creator<PlaybackData> = object : Parcelable.Creator<PlaybackData> {
            override fun createFromParcel(source: Parcel): PlaybackData {
                // Any read failure is logged and yields a default instance with zeroed fields and
                // a null list.
                return try {
                    PlaybackData(source)
                } catch (e: Exception) {
                    Log.e("PlaybackData", "createFromParcel() " + e.message)
                    PlaybackData()
                }
            }

            override fun newArray(size: Int): Array<PlaybackData?> = arrayOfNulls(size)
        }
    }
}
