// Stand-in for the Cxense SDK user identity com.cxense.cxensesdk.model.UserIdentity.
package com.cxense.cxensesdk.model

class UserIdentity(val id: String, val type: String)
