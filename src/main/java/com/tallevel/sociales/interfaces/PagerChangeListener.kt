/*
 * Callback contract that receives an ArticuloBase and its integer position on a page change.
 */
package com.tallevel.sociales.interfaces

import com.tallevel.sociales.objects.ArticuloBase

interface PagerChangeListener {
    fun onPageChanged(articulo: ArticuloBase, position: Int)
}
