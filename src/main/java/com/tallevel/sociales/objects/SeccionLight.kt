/*
 * Holds the few section fields needed to open a section, all as nullable strings.
 */
package com.tallevel.sociales.objects

/**
 * The few fields of a section needed to open it.
 */
class SeccionLight {
    var id: String? = null
    var nombre: String? = null
    var checksum: String? = null
    var urlVideos: String? = null
    var urlTR: String? = null
}
