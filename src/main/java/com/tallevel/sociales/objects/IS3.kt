/*
 * Plain holder for three nullable strings, all starting as null.
 */
package com.tallevel.sociales.objects

class IS3 {
    var fechaPub: String? = null
    var idFp: String? = null
    var idMod: String? = null
}
