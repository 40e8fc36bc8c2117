/*
 * Mutable holder for an event's id, title, date, preview image, type and photo list, all nullable.
 */
package com.tallevel.sociales.objects

class LoMasReciente {
    var id: String? = null
    var tituloEvento: String? = null
    var fecha: String? = null
    var imagenPreview: String? = null
    var tipoEvento: String? = null
    var fotos: List<FotoLMR>? = null
}
