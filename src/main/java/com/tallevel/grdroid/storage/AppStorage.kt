/*
 * Manages the app's working directory on device storage: resolving and caching its base path,
 * creating it or subfolders under it, checking free space, writing and opening files, and clearing
 * files either on demand or in the background. Every path method builds on getExternalStoragePath.
 * Its first successful result is cached in externalDir for the life of the process, so later calls
 * reuse it even if the mount state changes. Background cleanup goes through DeleteTempFiles, which
 * runs deletePhotoTempFiles on the IO dispatcher and reports back on the main thread only for
 * forced runs. The readable and writable flags are shared state that checkStorage refreshes on
 * every getter access.
 */
package com.tallevel.grdroid.storage

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.widget.Toast
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AppStorage {
    private const val dirTemplate = "template"
    private var externalStorageWritable = false
    private var externalStorageReadable = false
    private const val TAG = "AppStorage"

    private const val REQ_SPACE_PERCENT = 0.1
    private const val MIN_SPACE = 262144000 //250 megas

    private var externalDir: String? = null

    @JvmStatic
    fun getExternalStoragePath(ctx: Context?): String {
        // The path is resolved only while the cache is empty and a Context is available; with a
        // null Context and nothing cached, the method returns an empty string.
        if (Utilities.isNullorEmpty(externalDir) && ctx != null) {
            // A mounted external volume selects the app's external files directory, otherwise
            // internal storage; either way a trailing slash is added so callers can append names
            // directly.
            externalDir = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                ctx.getExternalFilesDir(null).toString() + "/"
            } else {
                ctx.filesDir.toString() + "/"
            }
        }
        return if (externalDir == null) "" else externalDir!!
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(ctx: Context?): File {
        // Creates the cached base directory if it is missing and returns it; an existing directory
        // is returned untouched, and an IOException is raised only when mkdirs fails.
        val dst = getExternalStoragePath(ctx)
        var session_dir = File(dst)
        if (!session_dir.exists()) {
            if (!session_dir.mkdirs()) {
                val msg = "Failed to onCreate directory '$dst' for an unknown reason."
                Log.e(TAG, "createDirectory: $msg")
                throw IOException(msg)
            }
        }
        return session_dir
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(ctx: Context?, mNewDir: String): File {
        // mNewDir is appended with no separator added, so it is a path relative to the base, which
        // already ends in a slash.
        val dst = getExternalStoragePath(ctx) + mNewDir
        val dir = File(dst)
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw IOException("Failed to onCreate new directory '$dst' for an unknown reason.")
            }
        }
        return dir
    }

    @JvmStatic
    fun hasAvailableSpace(ctx: Context?) : Boolean{
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat; that is caught
            // below and reported as no space.
            val stat = StatFs(getExternalStoragePath(ctx))
            val freeSpace = stat.availableBlocksLong * stat.blockSizeLong
            val reqSpace = stat.blockCountLong * REQ_SPACE_PERCENT
            // Either condition is enough: more available blocks than 10% of the total block count,
            // or more than MIN_SPACE free bytes. For example, on a volume of 1,000,000 blocks of
            // 4096 bytes with 50,000 available, the block test fails (50,000 < 100,000) and
            // 204,800,000 free bytes is also below 262,144,000, so the result is false.
            return if (reqSpace < stat.availableBlocksLong || freeSpace > MIN_SPACE) {
                true
            } else false
        } catch (iae: IllegalArgumentException) {
            Log.e(TAG, "hasAvailableSpace() IAE looking for available space " + iae.message)
        }
        return false
    }

    @JvmStatic
    fun deleteTempFiles(ctx: Context?, deleteAll: Boolean, expiration: Long) {
        // The work runs asynchronously, so this returns before anything is deleted.
        val delFiles = DeleteTempFiles(ctx, deleteAll, expiration)
        delFiles.start()
    }

    @JvmStatic
    fun deleteTempFiles(ctx: Context?, deleteAll: Boolean) {
        val delFiles = DeleteTempFiles(ctx, deleteAll)
        delFiles.start()
    }

    /**
     * Deletes plain files directly inside the base directory, skipping subdirectories, and creates
     * the base directory when it is missing. Returns true unless creating it throws; individual
     * delete failures do not change the result.
     */
    private fun deletePhotoTempFiles(ctx: Context?, timeElapsedForDel:Long, forced: Boolean) :Boolean{
        var result = false
        var pathStr = ""
        try {
            pathStr = getExternalStoragePath(ctx)
            val path = File(pathStr)
            if (path.exists() && path.isDirectory) {
                val tempFiles = path.listFiles()
                if (tempFiles != null) {
                    val currentTimeMillis = System.currentTimeMillis()
                    for (tmpFile in tempFiles) {
                        // A file is removed when the run is forced, when it is older than
                        // timeElapsedForDel milliseconds, or when it is shorter than FILE_DELETEKB
                        // bytes regardless of age.
                        if (tmpFile.isFile && (forced || currentTimeMillis - tmpFile.lastModified() > timeElapsedForDel
                                        || tmpFile.length() < FILE_DELETEKB)) {
                            tmpFile.delete()
                        }
                    }
                }
            } else {
                AppStorage.createDirectory(ctx)
            }
            result = true
        } catch (e: IOException) {
            Log.e(TAG, "deletePhotoTempFiles: Failed to onCreate directory  $pathStr for an unknown reason.")
        }
        return result
    }

    /**
     * Empties a folder under the base path by deleting each direct child; File.delete removes only
     * empty directories, so non-empty subfolders stay. A missing folder is created instead, and
     * the result is false only if that creation throws.
     */
    @JvmStatic
    fun deleteFilesinDirectory(ctx: Context?, mDirectory: String): Boolean{
        var result = false
        var pathStr = ""
        try {
            pathStr = getExternalStoragePath(ctx) + mDirectory
            val path = File(pathStr)
            if (path.exists()) {
                val files = path.listFiles()
                if (path.isDirectory && files != null) {
                    for (tmpFile in files) {
                        tmpFile.delete()
                    }
                }
            } else {
                AppStorage.createDirectory(ctx, mDirectory)
            }
            result = true
        } catch (e: IOException) {
            Log.e(TAG, "deleteFilesinDirectory: Failed to onCreate directory  $pathStr for an unknown reason.")
        }
        return result
    }

    /**
     * Writes rawData to path + fileName, so path must end with a separator. Null or empty data
     * returns false without touching the disk; a failed mkdirs is not checked here and shows up as
     * the FileNotFoundException caught below.
     */
    @JvmStatic
    fun writeFileToDisk(rawData: ByteArray?, path: String, fileName: String): Boolean {
        var saved = false
        try {
            if (rawData != null && rawData.isNotEmpty()) {
                val destDir = File(path)
                if (!destDir.exists()) {
                    destDir.mkdirs()
                }
                val writer = FileOutputStream(path + fileName)
                writer.write(rawData)
                writer.flush()
                writer.close()
                saved = true
            } //else saved is false by default
        } catch (fe: FileNotFoundException) {
            Log.w(TAG, "writeFileToDisk() FileNotFoundException: " + fe.message)
        } catch (io: IOException) {
            Log.w(TAG, "writeFileToDisk() IOException: " + io.message)
        }

        return saved
    }

    /**
     * Returns an open stream the caller must close, or null when the file does not exist or cannot
     * be opened.
     */
    @JvmStatic
    fun getFile(pathWithFileName: String): InputStream? {
        var inputStream: InputStream? = null
        try {
            val file = File(pathWithFileName)
            if (file.exists()) {
                inputStream = FileInputStream(file)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getFile() Exception: " + e.message)
        }
        return inputStream
    }

    private const val FILE_DELETEKB = 1024
    private const val IO_BUFFER_SIZE = 1024

    /**
     * Holds the Context only until its coroutine finishes, then clears it.
     */
    private class DeleteTempFiles {
        private var context: Context?
        private val forced: Boolean

        /**
         * EXPIRATION lives in the companion object, so this constructor changes the age limit used
         * by every later instance, including those built with the two-argument constructor.
         */
        constructor(context: Context?, deleteAll: Boolean, expiration: Long) : this(context, deleteAll) {
            EXPIRATION = expiration
        }

        constructor(context: Context?, forced: Boolean) {
            this.context = context
            this.forced = forced
        }

        fun start()
        {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Unforced runs wait 30 seconds before deleting; forced runs start at once.
                    if (!forced) {
                        delay(30 * 1000)
                    }
                    val deleteOK = deletePhotoTempFiles(context, EXPIRATION, forced)
                    if (forced) {
                        val strRes = if (deleteOK) "Se eliminaron archivos temporales." else "Por favor intente de nuevo."
                        val toastCtx = context
                        // The toast is posted to the main looper because this block runs on an IO
                        // thread, and it is shown only for forced runs.
                        Handler(Looper.getMainLooper()).post { Utilities.showCustomToast(strRes, Toast.LENGTH_LONG, 1, toastCtx!!) }
                    }
                } catch (ie: InterruptedException) {
                    Log.e(TAG, "IE trying to delete temp files.")
                }
                context = null
            }
        }

        companion object {
            private var EXPIRATION: Long = 259200000 //3 dias
        }
    }

    /* Checks if external storage is available to at least read */
    val isExternalStorageReadable: Boolean
        get() {
            checkStorage()
            return externalStorageReadable
        }
    /* Checks if external storage is available for writing */
    val isExternalStorageWritable: Boolean
        get() {
            checkStorage()
            return externalStorageWritable
        }
    val isExternalStorageReadableAndWritable: Boolean
        get() {
            checkStorage()
            return externalStorageReadable && externalStorageWritable
        }

    /**
     * Maps the mount state to the two flags: mounted gives read and write, mounted read-only gives
     * read only, and any other state clears both.
     */
    private fun checkStorage() {
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == state) {
            externalStorageWritable = true
            externalStorageReadable = true
        } else if (Environment.MEDIA_MOUNTED != state && Environment.MEDIA_MOUNTED_READ_ONLY != state) {
            externalStorageWritable = false
            externalStorageReadable = false
        } else {
            externalStorageReadable = true
            externalStorageWritable = false
        }
    }
}
