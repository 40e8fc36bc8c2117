/*
 * Plain mutable holder for a status id and two nullable descriptions.
 */
package com.tallevel.grdroid.objects

class AsociaRedSocial {
    var idEstatus: String? = null
    var descripcion: String? = null
    var descripcionSp: String? = null
}
