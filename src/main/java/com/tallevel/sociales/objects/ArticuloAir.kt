/*
 * List entry of type TIPO_AIR that carries a height, a color and aspect values. The init block
 * sets tipo and a HubInfo of the same type before the secondary constructor stores height and
 * color.
 */
package com.tallevel.sociales.objects

import java.io.Serializable

class ArticuloAir() : ArticuloBase(), Serializable {
    var height = 0
    var color = 0
    var totalAspect = 0.0
    var contentAspect = 0.0

    init {
        tipo = TIPO_AIR
        hubInfo = HubInfo(TIPO_AIR)
    }

    constructor(height: Int, color: Int) : this() {
        this.height = height
        this.color = color
    }

    override fun getLayoutId(): Int {
        return -1
    }
}
