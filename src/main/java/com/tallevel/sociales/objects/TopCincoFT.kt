/*
 * Plain holder of four nullable strings, stored without any conversion.
 */
package com.tallevel.sociales.objects

class TopCincoFT {
    var posicion: String? = null
    var titulo: String? = null
    var prevUrl: String? = null
    var total: String? = null
}
