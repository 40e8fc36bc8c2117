/*
 * Gives subclasses two sort fields that start at 0 and are serialized with them.
 */
package com.tallevel.grdroid.objects

import java.io.Serializable

/**
 * Base de los elementos que se ordenan dentro de un contenido: `index` es el orden que da el
 * servidor y `position` el orden de inserción, usado para desempatar índices iguales.
 */
open class Indexable : Serializable {
    var index: Int = 0
    var position: Int = 0
}
