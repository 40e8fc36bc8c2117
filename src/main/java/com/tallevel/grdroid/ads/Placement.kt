/*
 * Holds one Nexus slot as NexusCatalogParser fills it, apart from topPadding, which that parser
 * does not set. hasValidData decides whether a request can be made, and addCustomKeyword appends
 * keywords after parsing.
 */
package com.tallevel.grdroid.ads

import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

/**
 * Placement del catálogo Nexus: id o inventory code del slot, tamaño del creativo en dp y las
 * keywords que se envían con la petición.
 */
class Placement : Serializable {
    /** Índice del slot en el catálogo (el que referencian los `arrNexusIndex` de [AdConfig]). */
    var index: Int = 0
    var id: String? = null
    var width: Int = 0
    var height: Int = 0
    var inventoryCode: String? = null
    var lstCustomKeywords: MutableList<Keyword>? = null
    var topPadding: Int = 0

    /**
     * El anuncio se puede pedir cuando hay un placement id o un inventory code y el tamaño del
     * creativo es positivo.
     */
    fun hasValidData(): Boolean =
        (!Utilities.isNullorEmpty(id) || !Utilities.isNullorEmpty(inventoryCode)) && width > 0 && height > 0

    fun addCustomKeyword(keyword: Keyword) {
        // Creates the list on first use, so it also works on a placement whose catalog entry had
        // no keywords.
        val keywords = lstCustomKeywords ?: ArrayList<Keyword>().also { lstCustomKeywords = it }
        keywords.add(keyword)
    }

    override fun toString(): String =
        "Placement{index=$index, id=$id, width=$width, height=$height, inventoryCode=$inventoryCode}"
}
