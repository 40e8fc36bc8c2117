/*
 * Holds one section's configuration as mutable fields filled by a caller. The three flag setters
 * take integers, so only the value 1 turns visibility, libre or buscador on, while 0, 2 or -1 all
 * turn it off.
 */
package com.tallevel.sociales.objects

class Seccion {
    var id: String? = null
    var nombre: String? = null
    var descripcion: String? = null
    var txtColor: String? = null
    var urlBkg: String? = null
    var urlHeader: String? = null
    var urlLogo: String? = null
    var urlTools: String? = null
    var urlVideos: String? = null
    var checksum: String? = null
    var tipoPortada: Int = 0
    var style = 0
    var isVisible: Boolean = false
    var isLibre: Boolean = false
    var isBuscador: Boolean = false
    var idCateg: String? = null
    var urlTR: String? = null
    var urlFototienda: String? = null
    var posicion: Int = 0
    @get:JvmName("getIs3FechaPub") @set:JvmName("setIs3FechaPub") var is3FechaPub: String? = null
    @get:JvmName("getIs3Idfp") @set:JvmName("setIs3Idfp") var is3Idfp: String? = null
    @get:JvmName("getIs3idmod") @set:JvmName("setIs3idmod") var is3idmod: String? = null
    var timestamp: Long = 0
    fun setVisible(`val`: Int) {
        this.isVisible = 1 == `val`
    }

    fun setLibre(`val`: Int) {
        this.isLibre = 1 == `val`
    }

    fun setBuscador(`val`: Int) {
        this.isBuscador = 1 == `val`
    }
    /**
     * Both article lists stay null until assigned; no setter here fills them.
     */
    var articulosTR: List<ArticuloBase>? = null

    var articulosPlay: List<ArticuloBase>? = null

}
