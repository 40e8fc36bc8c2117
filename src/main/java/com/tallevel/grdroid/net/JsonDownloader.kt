/*
 * Turns a downloaded response body into a JSONObject and reports whether handling succeeded.
 * handleResult reads the stream to text and skips anything before the first brace or bracket. It
 * wraps a leading array as the "array" member and stores the object in downloadData under
 * KEY_JSON_RESPONSE. If parser() set a JsonParser, that parser then reads the object and decides
 * the result, and parse failures are logged and give false.
 */
package com.tallevel.grdroid.net

import com.tallevel.grdroid.log.Log

import java.io.InputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonDownloader : Downloader<JsonDownloader>() {

    private var mJsonParser: JsonParser? = null

    init {
        addHeader("Content-Type", "application/json")
    }

    fun body(jBody : JSONObject): JsonDownloader {
        contentType("application/json")
        body(jBody.toString())
        return this
    }

    fun parser(jsonParser: JsonParser?): JsonDownloader {
        this.mJsonParser = jsonParser
        return this
    }

    @Throws(JSONException::class)
    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any?>?) : Boolean {
        inputStream ?: return false
        var jResult : JSONObject?

        val s = inputStreamToString(inputStream)
        //Se parsea y se limpia de basura el Json//
        try {
            val jsonArrayStart = s.indexOf("[")
            val startJson = s.indexOf("{")

            // The bracket is used when it exists and no brace comes before it. For "xx[1,2]" the
            // indexes are 2 and -1, so the result is {"array":[1,2]}. For "ab{"k":[1]}" the brace
            // at 2 precedes the bracket at 7, so the object branch runs.
            if (startJson !in 0..<jsonArrayStart && jsonArrayStart >= 0) {
                if (jsonArrayStart >= startJson && 0 <= startJson) {
                    jResult = null
                } else {
                    //Se construye un JSONObject a partir de un simple JSONArray
                    jResult = JSONObject()
                    val jsonArray = JSONArray(s.substring(jsonArrayStart))
                    jResult.put("array", jsonArray)
                }
            } else {
                // With neither bracket nor brace, startJson is -1 and substring throws
                // StringIndexOutOfBoundsException, which is caught below as false.
                jResult = JSONObject(s.substring(startJson))
            }

            var success = (jResult != null)

            if (success && downloadData != null) {
                downloadData[KEY_JSON_RESPONSE] = jResult as JSONObject
            }

            // A set parser's answer replaces success, and the object is already stored in
            // downloadData when it runs.
            mJsonParser?.let {
                success = it.parse(jResult, downloadData)
            }
            return success
        } catch (e: StringIndexOutOfBoundsException) {
            Log.e(TAG, "StringIndexOutOfBoundsException: ${e.message}")
            return false
        } catch (e: JSONException) {
            Log.e(TAG, "JSONException: ${e.message}")
            return false
        }
    }

    //region Interfaces
    abstract class JsonParser {
        abstract fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any?>?): Boolean
    }
    //endregion

    companion object {
        private const val TAG = "JsonDownloader"
        const val KEY_JSON_RESPONSE = "jsonResponse"
    }
}
