/*
 * Checks JsonDownloader.sync against StubServer. A .gz feed comes back unzipped, a top-level JSON
 * array is wrapped in an object under "array", and a missing feed or an unparsable URL gives an
 * empty result map. The json helper takes the parsed JSONObject out of sync's result map by
 * KEY_JSON_RESPONSE, or returns null.
 */
package com.tallevel.grdroid.net

import com.tallevel.sociales.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transport rules every feed rests on, against the content stand-in. */
@RunWith(RobolectricTestRunner::class)
class JsonDownloaderTest {

    @Before
    fun server() = StubServer.ensureRunning()

    private fun json(url: String): JSONObject? =
        JsonDownloader().sync(url)[JsonDownloader.KEY_JSON_RESPONSE] as JSONObject?

    @Test
    fun gzUrlIsUnzippedByTheApp() {
        val iglesias = json("${StubServer.BASE}/misas/iglesias618.gz")!!.getJSONArray("iglesias")
        assertEquals("Parroquia San José", iglesias.getJSONObject(0).getString("nombre"))
    }

    @Test
    fun topLevelArrayIsWrappedUnderArray() {
        val categorias = json("${StubServer.BASE}/secciones.json")!!.getJSONArray("array")
        assertEquals("618", categorias.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("id"))
    }

    @Test
    fun missingFeedOrBadUrlIsNoSuccess() {
        val missing = JsonDownloader()
        // A path the server does not serve gives an empty map and leaves success false. A string
        // that is not a URL also gives an empty map.
        assertTrue(missing.sync("${StubServer.BASE}/no/such.json").isEmpty())
        assertFalse(missing.success)
        assertTrue(JsonDownloader().sync("not a url").isEmpty())
    }
}
