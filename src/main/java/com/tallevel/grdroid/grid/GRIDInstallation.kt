/*
 * Supplies one identifier per installation and caches it in memory after the first call. It first
 * reads a file under the external install directory, creating the directory and writing a fresh
 * random id when the file is missing. If that throws or yields nothing, it falls back to an id
 * kept in GRPreferences under "UniqueID", and generates and stores one there if that is absent
 * too.
 */
package com.tallevel.grdroid.grid

import android.content.Context
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object GRIDInstallation {
    private const val TAG = "GRIDInstallation"
    private val INSTALLATION = InfoGR.modelToLongString
    private var sID: String? = null

    /**
     * Synchronized so that concurrent first calls cannot both create and write the file. With a
     * null context and no cached id it returns null.
     */
    @JvmStatic
    @Synchronized
    fun id(context: Context?): String? {

        try {
            if (sID == null && context != null) {
                val installation = File(GRIDExternalStorage.getExternalInstallPath(context) + INSTALLATION)
                if (!installation.exists()) {
                    GRIDExternalStorage.createInstallDirectory(context)
                    writeInstallationFile(installation)
                }
                sID = readInstallationFile(installation)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ex creating GRID" + e.message)
        }

        if (sID.isNullOrEmpty() && context != null) {
            sID = GRPreferences.getProfileData(context, "UniqueID")
            if( sID.isNullOrEmpty()){
                sID = getRandomUUID()
                GRPreferences.setProfileData(context, "UniqueID", sID)
            }
        }
        return sID
    }

    @Throws(IOException::class)
    private fun readInstallationFile(installation: File): String {
        val f = RandomAccessFile(installation, "r")
        // Reads the whole file as the id, so its text is exactly what writeInstallationFile
        // stored.
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return String(bytes)
    }

    @Throws(IOException::class)
    private fun writeInstallationFile(installation: File) {
        val out = FileOutputStream(installation, false)
        val id = getRandomUUID()
        out.write(id.toByteArray())
        out.close()
    }

    /**
     * Yields 32 hex characters: a random UUID with its four hyphens removed.
     */
    fun getRandomUUID(): String {
        return UUID.randomUUID().toString().replace("-", "")
    }
}
