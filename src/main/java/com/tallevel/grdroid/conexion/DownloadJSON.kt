/*
 * Sends a JSON request and delivers the JSON reply in one of two ways, chosen by the constructor:
 * it copies the reply's top-level keys into a caller-supplied JSONObject, or it hands the reply to
 * a JSONParser. download runs the request on the calling thread and returns the result, while
 * start runs download on the IO dispatcher. In both cases the listener gets onXMLReady on the main
 * dispatcher once and is then cleared.
 */
package com.tallevel.grdroid.conexion

import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.parsers.JSONParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Deprecated(message = "Use net package classes")
class DownloadJSON {

    private var url: String? = null
    private var jsonParams: JSONObject? = null
    private var listener: DownloadListener? = null
    private var response: JSONObject? = null
    private var success = false
    private var jsonParser: JSONParser? = null

    constructor(url: String?, jsonParams: JSONObject?, response: JSONObject?, listener: DownloadListener?) {
        this.url = url
        this.jsonParams = jsonParams
        this.response = response
        this.listener = listener
    }

    constructor(url: String?, jsonParams: JSONObject?, jsonParser: JSONParser?, listener: DownloadListener?) {
        this.url = url
        this.jsonParams = jsonParams
        this.jsonParser = jsonParser
        this.listener = listener
    }

    fun download(): Boolean {
        Log.d(TAG, "Se usa DownloadJSON (deprecado)")

        // The content type is always application/json, and a body is sent only when jsonParams is
        // not null.
        val jsonResponse = JsonDownloader().also { j ->
            j.contentType("application/json")
            jsonParams?.also { p ->
                j.body(p.toString())
            }
        }.sync(url)["jsonResponse"] as JSONObject?
        
        jsonResponse?.also {
            // Any JSON object in the reply counts as success, whatever the parser later does with
            // it.
            success = true
            response?.also {
                val keys = jsonResponse.names()
                // names() returns null for an object with no keys, so an empty reply copies
                // nothing.
                if(keys != null)
                    for (i in 0 until keys.length()) {
                        val key = keys.getString(i)
                        // Matching keys are overwritten and the rest are kept. For example,
                        // response {"a":1} merged with reply {"a":2,"b":3} becomes {"a":2,"b":3}.
                        response?.put(key, jsonResponse[key])
                    }
            }
            jsonParser?.parse(it)
        }

        // The launch is not awaited, so download returns before the listener has run.
        CoroutineScope(Dispatchers.Main).launch {
            listener?.also {
                it.onXMLReady(success)
                listener = null
            }
        }

        return success
    }

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            download()
        }
    }

    companion object {
        private const val TAG = "DownloadJSON"
    }
}
