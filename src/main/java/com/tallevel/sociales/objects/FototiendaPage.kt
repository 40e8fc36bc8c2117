/*
 * Holds one results page of Fototienda items together with its paging counters.
 */
package com.tallevel.sociales.objects

/**
 * One page of Fototienda search results.
 */
class FototiendaPage {
    var lstElements: List<Fototienda>? = null
    var page = 0
    var totalElements = 0
    var totalPages = 0
}
