/*
 * Process-wide cache of the app experience, reached through get(). fetchExperiencesSync downloads
 * and parses a new AppExp when nothing is cached, when the user type changes, or when an hour has
 * passed. If a download yields nothing and no cache exists, it falls back to the raw XML saved on
 * disk from an earlier response. Whenever a raw response is present, it is written to that file.
 * getExperience, getContextSection and getAdContexts only read the cached object, so they return
 * null or "" until a fetch or disk read has succeeded.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import android.net.Uri
import android.util.Xml
import androidx.annotation.IntDef
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.preferences.GRPreferences
import org.json.JSONArray
import org.xml.sax.SAXException
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * The constructor is private, so the companion's get() is the only way to obtain an instance.
 */
class AppExpMgr private constructor() {
    /**
     * Restricts getExperience's expType to the three constants 1, 2 and 3 for lint checks, and
     * leaves nothing at runtime.
     */
    @IntDef(CONTENT_EXPERIENCE, SECTION_EXPERIENCE, MODULE_EXPERIENCE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ExperienceType

    /**
     * Null until a download or a disk read produces an experience.
     */
    private var mAppExp: AppExp? = null
    /**
     * Time of the last successful download; starting at 0 makes the first staleness check succeed.
     */
    private var mTimestamp: Long = 0
    private var mCurrentUserType = 0

    /**
     * Overwrites the single experience file with the raw XML. An IOException is only logged, and
     * the in-memory cache is left unchanged.
     */
    private fun writeExperienceToFile(ctx: Context, strExperience: String) {
        try {
            val localFile = File(ctx.filesDir, EXPERIENCE_FILE_NAME)
            val fileWriter = FileWriter(localFile)
            fileWriter.write(strExperience)
            fileWriter.flush()
            fileWriter.close()
            Log.d(TAG, "writeExperienceToFile() Escritura correcta")
        } catch (ioe: IOException) {
            Log.e(TAG, "writeExperienceToFile() ioe:" + ioe.message)
        }
    }

    /**
     * Returns null when the file is missing, empty or malformed, since IOException and
     * SAXException are caught and logged.
     */
    private fun readExperienceFromFile(ctx: Context): AppExp? {
        var ret: AppExp? = null
        try {
            val sbExperience = StringBuilder()
            val localFile = File(ctx.filesDir, EXPERIENCE_FILE_NAME)
            val fileReader = FileReader(localFile)
            val aux = CharArray(BUFFER_SIZE)
            var ammount: Int
            // The file is read in 512-char chunks, so a 1300-char file takes reads of 512, 512 and
            // 276 before read returns -1.
            while (fileReader.read(aux).also { ammount = it } >= 0) {
                sbExperience.append(aux, 0, ammount)
            }
            fileReader.close()
            if (sbExperience.isNotEmpty()) {
                // Parsing goes through the same handler and key as a download, so a saved response
                // turns back into the same kind of AppExp.
                val downloadData: MutableMap<String, Any?> = HashMap()
                val handler = AppExpContentHandler()
                handler.attachDownloadData(downloadData)
                Xml.parse(sbExperience.toString(), handler)
                ret = downloadData[AppExpContentHandler.KEY_APP_EXPERIENCE] as AppExp?
            }
        } catch (ioe: IOException) {
            Log.e(TAG, "readExperienceFromFile() IOException: " + ioe.message)
        } catch (sax: SAXException) {
            Log.e(TAG, "readExperienceFromFile() SAXException: " + sax.message)
        }
        return ret
    }

    fun fetchExperiencesSync(ctx: Context, url: String?, userType: Int) {
        // For example, a call 3,700,000 ms after the last download gives needRefresh true, because
        // that exceeds the one-hour limit of 3,600,000 ms.
        val diffType = mCurrentUserType != userType
        val needRefresh = System.currentTimeMillis() - mTimestamp > REFRESH_TIME_MS
        if (mAppExp == null || diffType || needRefresh) {
            val urlBuilder = Uri.Builder()
            urlBuilder.appendQueryParameter("status", userType.toString())
            urlBuilder.appendQueryParameter("idApp", GRPreferences.getIdGrupo(ctx))
            urlBuilder.appendQueryParameter("versionApp", GRPreferences.getAppVersion(ctx))
            urlBuilder.appendQueryParameter("userAgent", CierreApp.getUserAgent(ctx))
            val subscriber = CierreApp.getCredentials(ctx)
            urlBuilder.appendQueryParameter("idSuscriptor", subscriber.noSubscriptor)
            // The parameters are URL-encoded as a query string and sent as the request body rather
            // than appended to the URL.
            val encodeBody = urlBuilder.build().encodedQuery
            val downloadData = XmlDownloader().body(encodeBody)
                    .parser(AppExpContentHandler())
                    .sync(url)
            Log.d(TAG, "fetchExperiencesSync() url:$url | body:$encodeBody")
            // Null when the download data holds no experience under the handler's key.
            val newExp = downloadData[AppExpContentHandler.KEY_APP_EXPERIENCE] as AppExp?
            if (newExp != null) {
                mAppExp = newExp
                mTimestamp = System.currentTimeMillis()
                mCurrentUserType = userType
                Log.i(TAG, "fetchExperiencesSync() new info$mAppExp")
            } else {
                // The disk copy is used only when nothing is cached. mTimestamp stays unchanged,
                // so the next call tries the download again.
                if (mAppExp == null) {
                    val experienceFromDisk = readExperienceFromFile(ctx)
                    if (experienceFromDisk != null) {
                        mAppExp = experienceFromDisk
                        mCurrentUserType = userType
                        Log.e(TAG, "fetchExperiencesSync() download error, reading experience from Disk: $mAppExp".trimIndent())
                    } else Log.e(TAG, "fetchExperiencesSync() download error, keeping old value")
                } else Log.e(TAG, "fetchExperiencesSync() download error, can't determine experience")
            }
            // The raw response is saved whenever present, independent of whether it produced a
            // usable AppExp.
            val xmlResponse = downloadData["xmlResponse"] as String?
            if (xmlResponse != null) writeExperienceToFile(ctx, xmlResponse)
        } else {
            if (needRefresh) mTimestamp = System.currentTimeMillis()
            Log.i(TAG, "fetchExperiencesSync() no update needed, diffUserType:" + diffType + ", timestampElapsed: " + needRefresh)
        }
    }

    /**
     * Unknown types, missing maps and absent ids all give null, and a null result is logged.
     */
    fun getExperience(@ExperienceType expType: Int, contentId: String?): ExpItem? {
        var ret: ExpItem? = null
        if (mAppExp != null) {
            val mapExp: Map<String, ExpItem>?
            mapExp = when (expType) {
                CONTENT_EXPERIENCE -> mAppExp!!.contentExp
                SECTION_EXPERIENCE -> mAppExp!!.sectionExp
                MODULE_EXPERIENCE -> mAppExp!!.moduleExp
                else -> null
            }
            if (mapExp != null) ret = mapExp[contentId]
        }
        if (ret == null) Log.e(TAG, "getExperience() no experience available for: $contentId")
        return ret
    }

    /**
     * Returns null when nothing is cached, when there is no context-section map, or when sectionId
     * has no entry.
     */
    fun getContextSection(sectionId: String?): ExpItem? {
        var ret: ExpItem? = null
        if (mAppExp != null) {
            try {
                ret = mAppExp!!.contextSectionExp?.get(sectionId)
            } catch (e: Exception) {
                Log.e(TAG, "getContextSeccion()" + e.message)
            }
        }
        return ret
    }

    /**
     * Returns "" when nothing is cached; otherwise it returns the ad-context list as JSON array
     * text, for example ["a","b"].
     */
    fun getAdContexts(): String {
        var value = ""
        if (mAppExp != null) {
            try {
                val json = JSONArray(mAppExp!!.adContext)
                value = json.toString()
            } catch (e: Exception) {
                Log.e(TAG, "getContextSeccion()" + e.message)
            }
        }
        return value
    }

    companion object {
        const val TAG = "AppExpMgr"
        /**
         * 3,600,000 ms, which is one hour.
         */
        private const val REFRESH_TIME_MS = 60 * 60 * 1000
        const val CONTENT_EXPERIENCE = 1
        const val SECTION_EXPERIENCE = 2
        const val MODULE_EXPERIENCE = 3
        private const val EXPERIENCE_FILE_NAME = "AppExperience.xml"
        private const val BUFFER_SIZE = 512
        private var sAppExpMgr: AppExpMgr? = null

        @JvmStatic
        fun get(): AppExpMgr {
            // The instance is created on the first call and reused for every later call.
            if (sAppExpMgr == null) sAppExpMgr = AppExpMgr()
            return sAppExpMgr!!
        }
    }
}
