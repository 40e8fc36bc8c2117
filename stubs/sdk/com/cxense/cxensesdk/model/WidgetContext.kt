// Stand-in for the Cxense SDK widget request context com.cxense.cxensesdk.model.WidgetContext.
package com.cxense.cxensesdk.model

class WidgetContext private constructor(val url: String?) {
    class Builder(private val url: String?) {
        fun build(): WidgetContext = WidgetContext(url)
    }
}
