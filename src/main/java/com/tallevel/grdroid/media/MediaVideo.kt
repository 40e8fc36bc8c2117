/*
 * Describes the read-only data a video item exposes: URLs, titles, channel and program fields,
 * identifiers and flags, plus a method and a type code. The companion holds the type codes and the
 * string constants that go with them.
 */
package com.tallevel.grdroid.media

interface MediaVideo {

    val isLibre: Boolean
    val urlVideo: String?
    val titulo: String?
    val cxSiteIndex: Int
    val urlImagen: String?
    val idCanal: String?
    val idVideo: Int
    val providerIdVideo: String?
    val is3fechapub: String?
    val is3idfp: String?
    val tipowss: String?
    val canal: String?
    val urlCompartir: String?
    val programa: String?
    val resumen: String?
    val urlDiscover: String?
    val urlCanonica: String?
    val idPrograma: String?
    val libreReg: Int
    fun disableNewsLetter(): Boolean
    val tipoVideo: Int

    companion object {
        /**
         * Type codes read through tipoVideo. TYPE_FALLBACK and SUM_LOCAL_FALLBACK share the value
         * -5, and TYPE_UNDEFINED is -1.
         */
        const val TYPE_UNDEFINED = -1
        const val TYPE_LOCAL = 0
        const val TYPE_YOUTUBE_INTENT = 1
        const val TYPE_OOYALA = 2
        const val TYPE_YOUTUBE_NATIVE = 3

        const val TYPE_FALLBACK = -5
        const val SUM_LOCAL_FALLBACK = -5

        const val STR_YOUTUBE = "youtube"
        /**
         * Flag values are kept as the strings "1" and "0", not as booleans.
         */
        const val ENABLED = "1"
        const val DISABLED = "0"
        const val MP3_EXTENSION = ".mp3"
    }

}
