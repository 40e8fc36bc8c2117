// Stand-in for the Cxense SDK configuration object (type of CxenseSdk.configuration).
package com.cxense.cxensesdk

class CxenseConfiguration {
    var credentialsProvider: CredentialsProvider = object : CredentialsProvider {
        override val username: String
            get() = ""
        override val apiKey: String
            get() = ""
    }
}
