/*
 * Serializable program data for a video: a name, channel, program and category ids, and a feed
 * URL. ArticuloVideo reads the name and ids from it.
 */
package com.tallevel.sociales.objects

import java.io.Serializable

class GrVideo : Serializable {
    var nombre: String? = null
    var idCanal = 0
    var idPrograma = 0
    var idCategoriaPrograma = 0
    var feedUrl: String? = null

    constructor()
    /**
     * With this constructor, idCanal stays 0 and nombre stays null.
     */
    constructor(idPrograma: Int, idCategoriaPrograma: Int, feedUrl: String?) {
        this.idPrograma = idPrograma
        this.idCategoriaPrograma = idCategoriaPrograma
        this.feedUrl = feedUrl
    }
}
