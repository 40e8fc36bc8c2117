/*
 * Holds one church list entry as nullable strings, coordinates included. isAdvertisement defaults
 * to false and marks rows that are ads rather than churches.
 */
package com.tallevel.sociales.objects

/**
 * A church with its mass times; a list row may instead be an advertisement.
 */
class Iglesia {
    var id: String? = null
    var nombre: String? = null
    var denominacion: String? = null
    var direccion: String? = null
    var telefono: String? = null
    var zona: String? = null
    var fiestaPatronal: String? = null
    var sacerdote: String? = null
    var misas: String? = null
    var imgUrl: String? = null
    var longitud: String? = null
    var latitud: String? = null
    var isAdvertisement: Boolean = false
}
