// Stand-in for the Cxense SDK interface com.cxense.cxensesdk.CredentialsProvider (no registry serves the SDK).
package com.cxense.cxensesdk

interface CredentialsProvider {
    val username: String
    val apiKey: String
}
