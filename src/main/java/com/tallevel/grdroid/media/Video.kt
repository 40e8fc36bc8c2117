/*
 * Implements MediaVideo as a parcelable bundle of mutable video metadata. It can be built empty,
 * copied from any MediaVideo, built from a type code plus one data string, or read back from a
 * Parcel. writeToParcel and the private Parcel constructor share one fixed field order, so a new
 * field must go into both at the same position. Derived getters classify the video from its type
 * code and URLs, and the string setters turn the flag value "1" into true.
 */
package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable
import com.tallevel.grdroid.log.Log

class Video : MediaVideo, Parcelable {

    override var isLibre: Boolean = false
    /**
     * Kept private and reached through disableNewsLetter() and two setters: one takes a Boolean
     * and the other takes a string flag.
     */
    private var disableNewsletter: Boolean = false
    override var libreReg: Int = 0
    override var tipoVideo: Int = 0
    override var idVideo: Int = 0
    override var titulo: String? = null
    override var resumen: String? = null
    override var urlImagen: String? = null
    override var urlVideo: String? = null
    override var providerIdVideo: String? = null
    override var urlDiscover: String? = null
    override var is3idfp: String? = null
    override var is3fechapub: String? = null
    override var tipowss: String? = null
    override var urlCompartir: String? = null
    override var idCanal: String? = null
    override var canal: String? = null
    override var idPrograma: String? = null
    override var programa: String? = null
    var errorDescription: String? = null
    override var urlCanonica: String? = null
    override var cxSiteIndex: Int = 0

    constructor()

    constructor(mv: MediaVideo) {
        isLibre = mv.isLibre
        // Read through MediaVideo's disableNewsLetter() method. errorDescription is not set by
        // this constructor and stays null.
        disableNewsletter = mv.disableNewsLetter()
        libreReg = mv.libreReg
        tipoVideo = mv.tipoVideo
        idVideo = mv.idVideo
        titulo = mv.titulo
        resumen = mv.resumen
        urlImagen = mv.urlImagen
        urlVideo = mv.urlVideo
        providerIdVideo = mv.providerIdVideo
        urlDiscover = mv.urlDiscover
        is3idfp = mv.is3idfp
        is3fechapub = mv.is3fechapub
        tipowss = mv.tipowss
        urlCompartir = mv.urlCompartir
        idCanal = mv.idCanal
        canal = mv.canal
        idPrograma = mv.idPrograma
        programa = mv.programa
        urlCanonica = mv.urlCanonica
        cxSiteIndex = mv.cxSiteIndex
    }

    constructor(tipoMedio: Int, data: String?, titulo: String?, urlImagen: String?) {
        tipoVideo = tipoMedio
        this.titulo = titulo
        this.urlImagen = urlImagen
        // The data string goes to urlVideo for type 0 and to providerIdVideo for types 2 and 3.
        // For any other type the string is not stored at all, and only the type, title and image
        // are kept.
        when (tipoMedio) {
            0 ->
                urlVideo = data
            2,
            3 ->
                providerIdVideo = data
        }
    }

    private constructor(src: Parcel) {
        // Booleans travel as ints 1 or 0, and only exactly 1 reads back as true. Every read here
        // must mirror the order in writeToParcel.
        isLibre = src.readInt() == 1
        disableNewsletter = src.readInt() == 1
        libreReg = src.readInt()
        tipoVideo = src.readInt()
        idVideo = src.readInt()
        titulo = src.readString()
        resumen = src.readString()
        urlImagen = src.readString()
        urlVideo = src.readString()
        providerIdVideo = src.readString()
        urlDiscover = src.readString()
        is3idfp = src.readString()
        is3fechapub = src.readString()
        tipowss = src.readString()
        urlCompartir = src.readString()
        idCanal = src.readString()
        canal = src.readString()
        idPrograma = src.readString()
        programa = src.readString()
        errorDescription = src.readString()
        urlCanonica = src.readString()
        cxSiteIndex = src.readInt()
    }

    fun sameVideoTypeAs(v: Video): Boolean {
        // Two types count as the same if they are equal or if their sum is -5. For example, -2 and
        // -3 sum to -5, so they match.
        return (tipoVideo == v.tipoVideo
                || tipoVideo + v.tipoVideo == -5)
    }

    val isTv: Boolean
        get() = idCanal != null && idCanal!!.isNotEmpty()
                && idPrograma != null && idPrograma!!.isNotEmpty()

    val isAudio: Boolean
        get() = urlVideo != null && urlVideo!!.contains(".mp3")

    val isYoutubeIntent: Boolean
        get() = (tipoVideo == 1 || (tipoVideo == -1
                && urlVideo != null && urlVideo!!.contains("youtube")))

    fun setLibre(strLibre: String) {
        // Only the exact string "1" gives true. Any other value, including "true", gives false.
        isLibre = "1" == strLibre
    }

    override fun disableNewsLetter(): Boolean = disableNewsletter

    fun setDisableNewsletter(disableNewsletter: Boolean) {
        this.disableNewsletter = disableNewsletter
    }

    val isLibreReg: Boolean
        get() = libreReg == 1

    fun setDisableNewsLetter(disableNewsLetter: String) {
        this.disableNewsletter = "1" == disableNewsLetter
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The field order here defines the layout that the private Parcel constructor reads back.
        dest.writeInt(if (isLibre) 1 else 0)
        dest.writeInt(if (disableNewsletter) 1 else 0)
        dest.writeInt(libreReg)
        dest.writeInt(tipoVideo)
        dest.writeInt(idVideo)
        dest.writeString(titulo)
        dest.writeString(resumen)
        dest.writeString(urlImagen)
        dest.writeString(urlVideo)
        dest.writeString(providerIdVideo)
        dest.writeString(urlDiscover)
        dest.writeString(is3idfp)
        dest.writeString(is3fechapub)
        dest.writeString(tipowss)
        dest.writeString(urlCompartir)
        dest.writeString(idCanal)
        dest.writeString(canal)
        dest.writeString(idPrograma)
        dest.writeString(programa)
        dest.writeString(errorDescription)
        dest.writeString(urlCanonica)
        dest.writeInt(cxSiteIndex)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
            override fun createFromParcel(source: Parcel): Video {
                // A failed read is logged and replaced by an empty Video with default values.
                return try {
                    Video(source)
                } catch (e: Exception) {
                    Log.e("Video", "createFromParcel() " + e.message)
                    Video()
                }
            }

            override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
        }
    }
}
