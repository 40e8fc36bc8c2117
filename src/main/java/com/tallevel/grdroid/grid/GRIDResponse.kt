/*
 * Holds the grid value, error text and fecha from a response; all are nullable.
 */
package com.tallevel.grdroid.grid

class GRIDResponse {
    var grid: String? = null
    var error: String? = null
    var fecha: String? = null
}
