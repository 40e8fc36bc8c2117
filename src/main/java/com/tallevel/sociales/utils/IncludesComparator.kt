/*
 * Orders Indexable items by index, and by position when two indexes are equal.
 */
package com.tallevel.sociales.utils

import com.tallevel.grdroid.objects.Indexable

import java.util.Comparator

class IncludesComparator : Comparator<Indexable> {
    override fun compare(li: Indexable, ri: Indexable): Int {
        val i = li.index - ri.index
        return if (i == 0) li.position - ri.position else i
    }
}
