// Stand-in for the Cxense SDK page view event com.cxense.cxensesdk.model.PageViewEvent.
package com.cxense.cxensesdk.model

class PageViewEvent private constructor(
    val siteGroupId: String,
    val location: String?,
    val eventId: String?,
    val customParameters: Map<String, String>,
    val externalUserIds: List<UserIdentity>
) {
    class Builder(private val siteGroupId: String) {
        private var location: String? = null
        private var eventId: String? = null
        private val customParameters = LinkedHashMap<String, String>()
        private val externalUserIds = ArrayList<UserIdentity>()

        fun setLocation(location: String): Builder = apply { this.location = location }

        fun setEventId(eventId: String): Builder = apply { this.eventId = eventId }

        fun addCustomParameter(key: String, value: String): Builder = apply { customParameters[key] = value }

        fun addExternalUserId(type: String, id: String): Builder = apply { externalUserIds.add(UserIdentity(id, type)) }

        fun build(): PageViewEvent = PageViewEvent(siteGroupId, location, eventId, customParameters, externalUserIds)
    }
}
