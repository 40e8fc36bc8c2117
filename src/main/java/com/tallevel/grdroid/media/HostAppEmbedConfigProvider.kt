package com.tallevel.grdroid.media

import android.util.Log

import com.google.android.youtube.player.YouTubeEmbedConfigProvider

/**
 * Implementación de la interfaz [YouTubeEmbedConfigProvider] para que la aplicación host proporcione información al componente de la API móvil de videos de YouTube sobre el dominio en el que se incrustan videos.
 * Constructor para el [HostAppEmbedConfigProvider] que proporciona acceso al contenido de incrustación sin ninguna restricción de dominio.
 */
class HostAppEmbedConfigProvider : YouTubeEmbedConfigProvider {
    /**
     * The empty default is returned by the no-argument constructor.
     */
    private var EmbedConfigForVideo = ""

    constructor()

    /**
     * Constructor para el [HostAppEmbedConfigProvider] que restringe el acceso a URLs que coincidan con el dominio especificado.
     *
     * @param EmbedConfigForVideo - una cadena vacía (declaración de acceso ilimitado a contenido) o una URL válida
     */
    constructor(EmbedConfigForVideo: String) {
        Log.i(TAG, "HostAppEmbedConfigProvider($EmbedConfigForVideo)")
        this.EmbedConfigForVideo = EmbedConfigForVideo
    }

    /**
     * videoId is only logged; every id gets the same configuration.
     */
    override fun getEmbedConfigForVideo(videoId: String): String {
        Log.i(TAG, "getEmbedConfigForVideo(\"$videoId\")")
        val vEmbedConfig: String = EmbedConfigForVideo
        Log.i(TAG, "EmbedConfigForVideo:: $EmbedConfigForVideo")
        return vEmbedConfig
    }

    companion object {
        private const val TAG = "PFPYoutube"
    }
}
