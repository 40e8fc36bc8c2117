/*
 * Holds one print group: its sections, description, cover URL and id.
 */
package com.tallevel.sociales.objects

class GrupoImpresa {
    var secciones: List<SeccionImpresa>? = null
    var descripcion: String? = null
    var urlCover: String? = null
    var idGrupo: String? = null
}
