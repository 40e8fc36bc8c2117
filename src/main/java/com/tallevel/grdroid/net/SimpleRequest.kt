/*
 * Performs blocking HTTP GET calls through OkHttp and returns the body bytes together with the
 * status code. get copies each ContentValues entry into a header, casting its value to String. Any
 * IOException becomes a response with null data and status -1.
 */
package com.tallevel.grdroid.net

import android.content.ContentValues

import java.io.IOException

import okhttp3.Request

object SimpleRequest {

    data class RequestResponse(
        val data: ByteArray?,
        val statusCode: Int
    ) {
        /**
         * Arrays are compared by content rather than by reference, and hashCode uses
         * contentHashCode so equal responses hash alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RequestResponse

            if (data != null) {
                if (other.data == null) return false
                if (!data.contentEquals(other.data)) return false
            } else if (other.data != null) return false

            return statusCode == other.statusCode
        }

        override fun hashCode(): Int {
            return (data?.contentHashCode() ?: 0) * 31 + statusCode
        }
    }

    fun get(
        url: String,
        headers: ContentValues? = null
    ): RequestResponse {
        val builder = Request.Builder().url(url)

        headers?.let {
            val headerValues = it.valueSet()
            for (value in headerValues) {
                builder.addHeader(value.key, value.value as String)
            }
        }

        return try {
            val request = builder.build()
            // execute() is synchronous and blocks the calling thread until the response arrives.
            val response = HttpClient().client.newCall(request).execute()
            val data = response.body?.bytes()
            RequestResponse(data, response.code)
        } catch (iE: IOException) {
            RequestResponse(null, -1)
        }
    }
}
