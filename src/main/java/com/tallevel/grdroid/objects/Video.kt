/*
 * Serializable video record built on Thumbnail and implementing MediaVideo, holding ids, titles,
 * channel and program data and several URLs. Several boolean flags are filled from string codes by
 * setters that treat "1" as true. setIdVideo converts a string id to an Int. urlImagen is a
 * read-only view of urlImg, and the newsletter flag is private and is read only through
 * disableNewsLetter().
 */
package com.tallevel.grdroid.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

class Video : Thumbnail(), MediaVideo, Serializable {
    var nombreMarca: String? = null
    override var providerIdVideo: String? = null
    /**
     * Holds TYPE_UNDEFINED (-1) until a real type is assigned.
     */
    override var tipoVideo: Int = TYPE_UNDEFINED

    /**
     * @return the idVideo
     */
    override var idVideo: Int = 0
    /**
     * @return the resumen
     */
    override var resumen: String? = null
    override var urlVideo: String? = null
    /**
     * @return the idPrograma
     */
    override var idPrograma: String? = null
    /**
     * @return the programa
     */
    override var programa: String? = null

    /**
     * @return the urlImg
     */
    var urlImg: String? = null
    /**
     * @return the urlVideoPrev
     */
    var urlVideoPrev: String? = null
    /**
     * @return the cxSiteIndex
     */
    override var cxSiteIndex: Int = 0

    var isAm: Boolean = false
    var fecha: String? = null

    /**
     * @return the idCanal
     */
    override var idCanal: String? = null

    /**
     * @return the canal
     */
    override var canal: String? = null

    /**
     * @return the errorDescription
     */
    var errorDescription: String? = null
    override var titulo: String? = null
    /**
     * @return the urlMarca
     */
    var urlMarca: String? = null

    /**
     * @return the urlDiscover
     */
    override var urlDiscover: String? = null
    override var urlCompartir: String? = null
    override var urlCanonica: String? = null
    var horaPub: String? = null
    var isPublicidad: Boolean = false

    override var isLibre: Boolean = false
    private var suscribeteMailTv = false
    override var libreReg: Int = 0
    override var tipowss: String? = null

    var isNuevo: Boolean = false
    /**
     * Always mirrors urlImg, so assigning urlImg changes what MediaVideo callers see here.
     */
    override val urlImagen: String?
        get() = urlImg
    override var is3fechapub: String? = null
    override var is3idfp: String? = null


    /**
     * Only the exact string "1" gives true; anything else, such as "true" or " 1", gives false.
     * setNuevo and setLibre behave the same way.
     */
    fun setAm(isAm: String) {
        this.isAm = AM == isAm
    }

    fun setNuevo(nuevo: String) {
        isNuevo = NUEVO == nuevo
    }

    /**
     * Unlike the other flag setters, this one accepts null, which gives false, and it compares
     * ignoring case.
     */
    fun setPublicidad(publicidad: String?) {
        isPublicidad = "1".equals(publicidad, ignoreCase = true)
    }

    fun setLibre(libre: String) {
        this.isLibre = LIBRE == libre
    }

    override fun disableNewsLetter(): Boolean {
        return suscribeteMailTv
    }

    /**
     * Passing true makes disableNewsLetter() return true.
     */
    fun setDisableNewsletter(enabled: Boolean) {
        suscribeteMailTv = enabled
    }

    /**
     * Only the exact string "1" sets the flag; any other text clears it.
     */
    fun setDisableNewsletter(suscribeteMailTv: String) {
        this.suscribeteMailTv = ENABLE == suscribeteMailTv
    }

    /**
     * Parses through Utilities.coarseInt, passing 0 as the fallback value.
     */
    fun setIdVideo(idVideo: String?) {
        this.idVideo = Utilities.coarseInt(idVideo, 0)
    }

    /**
     * All four flag codes are "1" but are kept as separate constants, so each setter's code can
     * change on its own.
     */
    companion object {
        private const val AM = "1"
        private const val NUEVO = "1"
        private const val LIBRE = "1"
        private const val ENABLE = "1"

        const val TYPE_UNDEFINED: Int = -1
    }
}
