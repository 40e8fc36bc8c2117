// Stand-in for the Cxense SDK recommendation item com.cxense.cxensesdk.model.WidgetItem.
package com.cxense.cxensesdk.model

class WidgetItem(
    val title: String?,
    val url: String?,
    val clickUrl: String?,
    val properties: Map<String, Any?>
)
