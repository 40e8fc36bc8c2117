/*
 * Extracts the entries of a zip file into a destination directory, in archive order. unzip returns
 * true only if every entry is written. Any exception, including a rejected entry path, is logged
 * and turns into false, and entries already written stay on disk.
 */
package com.tallevel.grdroid.conexion

import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Observable
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class UnZipper(private val mFileName: String, private val mDestinationPath: String) : Observable() {

    fun unzip(): Boolean {
        val archivo = File(mFileName)
        try {
            // One failing entry stops the loop, so later entries are never extracted.
            val zipfile = ZipFile(archivo)
            val e = zipfile.entries()
            while (e.hasMoreElements()) {
                val entry = e.nextElement() as ZipEntry
                unzipEntry(zipfile, entry, mDestinationPath)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error while extracting file $archivo")
            return false
        }

        return true
    }

    /**
     * The result of mkdirs is not checked. If creation fails, opening the output file later
     * throws, and unzip returns false.
     */
    private fun createDir(dir: File) {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    @Throws(IOException::class, Exception::class)
    private fun unzipEntry(zipfile: ZipFile, entry: ZipEntry, outputDir: String) {
        val archivo: File
        if (entry.isDirectory) {
            createDir(File(outputDir, entry.name))
            return
        } else {
            archivo = File(outputDir, entry.name)
            // Canonical paths resolve ".." segments. Adding the separator stops a sibling folder
            // from passing the test: with destination /data/out, an entry resolving to
            // /data/outside/x starts with "/data/out" but not "/data/out/".
            val validCanonicalPath = File(outputDir).canonicalPath
            // Reject entries that resolve outside the destination before creating any directory
            if (!archivo.canonicalPath.startsWith(validCanonicalPath + File.separator)) {
                // unzip catches this exception and returns false.
                throw Exception(
                    String.format(
                        "Found Zip Path Traversal Vulnerability with %s",
                        validCanonicalPath
                    )
                )
            } else if (archivo.parentFile != null) {
                val archivos = archivo.parentFile
                if (!archivos!!.exists()) {
                    createDir(archivo.parentFile!!)
                }
            }
        }

        val `is` = zipfile.getInputStream(entry)
        // Passing false truncates any existing file with the same name instead of appending to it.
        val os = FileOutputStream(archivo, false)
        // The entry's contents are passed to write as a single byte array.
        os.write(Net.getStreamAsBytes(`is`))
        os.flush()
        os.close()
    }

    companion object {
        private const val TAG = "UnZipper"
    }

}
