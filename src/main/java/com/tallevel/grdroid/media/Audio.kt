package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable

import com.tallevel.grdroid.log.Log

class Audio : MediaAudio, Parcelable {
    constructor() {}

    constructor(id: String?, title: String?, text: String?, urlAudio: String?, urlImage: String?) {
        this.id = id
        this.title = title
        this.text = text
        this.urlAudio = urlAudio
        this.urlImage = urlImage
    }

    /**
     * Copies every field of the given MediaAudio, urlAudio included.
     */
    constructor(mediaAudio: MediaAudio) {
        id = mediaAudio.id
        title = mediaAudio.title
        text = mediaAudio.text
        urlAudio = mediaAudio.urlAudio
        urlImage = mediaAudio.urlImage
    }

    /* Constructor para Parcelable */
    constructor(src: Parcel) {
        // Read order must match writeToParcel exactly: id, title, text, urlAudio, urlImage.
        id = src.readString()
        title = src.readString()
        text = src.readString()
        urlAudio = src.readString()
        urlImage = src.readString()
    }

    override var id: String? = null
    override var title: String? = null
    override var text: String? = null
    override var urlAudio: String? = null
    override var urlImage: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order is the contract that the Parcel constructor reads back field by field.
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(text)
        dest.writeString(urlAudio)
        dest.writeString(urlImage)
    }

    companion object {
        /* La clase que se generé debe implemetar la variable estática CREATOR que debe ser un Objeto
           Parcelable.Creator<MyParcelable>. No importa el orden en el que campos son leidos de un Parcel
           en la variable estática CREATOR, siempre se espera que sean escritos en el método
           writeToParcel(Parcel, int), de lo contrario se leen datos incorrectos de regreso. */
        @JvmField
        var CREATOR: Parcelable.Creator<Audio> = object : Parcelable.Creator<Audio> {
            override fun createFromParcel(source: Parcel): Audio {
                var audio: Audio
                // A failed read is logged and yields an empty Audio instead of throwing.
                try {
                    audio = Audio(source)
                } catch (e: Exception) {
                    Log.e("Audio", "createFromParcel() " + e.message)
                    audio = Audio()
                }
                return audio
            }

            override fun newArray(size: Int): Array<Audio?> {
                return arrayOfNulls(size)
            }
        }
    }
}
