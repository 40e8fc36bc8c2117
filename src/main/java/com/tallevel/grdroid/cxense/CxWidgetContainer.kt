/*
 * Contract for a receiver of Cxense widget items, identified by a widget id and canonical URL.
 */
package com.tallevel.grdroid.cxense

import com.cxense.cxensesdk.model.WidgetItem

interface CxWidgetContainer {
    var widgetId: String?
    var cannonicalUrl: String?
    val maxCxWidgets: Int

    fun setLstCxWidget(lstWidgetItems: List<WidgetItem>?)

    companion object {
        const val ANY = -1
        const val ONE = 1
    }
}
