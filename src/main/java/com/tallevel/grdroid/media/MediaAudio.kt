package com.tallevel.grdroid.media

/**
 * Interfaz para poder implementarla en cualquier tipo de objeto que utilizaremos como audio dentro del MediaContainerFragment.
 */
interface MediaAudio {
    /**
     * Read-only view of an audio item; Audio implements it with mutable properties.
     */
    val id: String?
    val title: String?
    val urlAudio: String?
    val urlImage: String?
    val text: String?
}
