// Stand-in for the Cxense SDK entry point com.cxense.cxensesdk.CxenseSdk (no registry serves the SDK):
// events go nowhere; segment and widget loads answer through the callback with an empty list.
package com.cxense.cxensesdk

import com.cxense.cxensesdk.model.PageViewEvent
import com.cxense.cxensesdk.model.UserIdentity
import com.cxense.cxensesdk.model.WidgetContext
import com.cxense.cxensesdk.model.WidgetItem
import java.util.UUID

class CxenseSdk private constructor() {
    val configuration: CxenseConfiguration = CxenseConfiguration()
    val userId: String = UUID.randomUUID().toString()

    fun pushEvents(vararg events: PageViewEvent) {}

    fun getUserSegmentIds(identities: List<UserIdentity>, siteGroupIds: List<String>,
                          callback: LoadCallback<List<String>>) {
        // The callback runs on the calling thread before this returns, unlike the SDK, which
        // answers after its network call.
        callback.onSuccess(emptyList())
    }

    fun loadWidgetRecommendations(widgetId: String, widgetContext: WidgetContext,
                                  callback: LoadCallback<List<WidgetItem?>>) {
        callback.onSuccess(emptyList())
    }

    fun trackClick(url: String, callback: LoadCallback<Void>) {
        callback.onSuccess(null)
    }

    companion object {
        private val instance = CxenseSdk()

        @JvmStatic
        fun getInstance(): CxenseSdk = instance
    }
}
