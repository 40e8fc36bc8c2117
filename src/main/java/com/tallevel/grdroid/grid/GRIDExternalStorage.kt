/*
 * Builds the external install path by appending a string resource to the storage root from
 * AppStorage, and creates that directory when it is needed. createInstallDirectory throws
 * IOException only when the directory is absent and mkdirs fails; an existing directory is
 * returned unchanged.
 */
package com.tallevel.grdroid.grid

import android.content.Context
import com.tallevel.grdroid.R
import com.tallevel.grdroid.storage.AppStorage
import java.io.File
import java.io.IOException

object GRIDExternalStorage {

    @JvmStatic
    fun getExternalStoragePath(ctx: Context): String {
        return AppStorage.getExternalStoragePath(ctx)
    }

    @JvmStatic
    fun getExternalInstallPath(ctx: Context): String {
        return AppStorage.getExternalStoragePath(ctx) + ctx.getString(R.string.install_directory_gruuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createInstallDirectory(ctx: Context): File {
        val path = getExternalInstallPath(ctx)
        val installDir = File(path)

        if (!installDir.exists() && !installDir.mkdirs()){
            throw IOException("Failed to onCreate INSTALL '$path' for an unknown reason.")
        }

        return installDir
    }
}
