/*
 * Callback that receives a downloaded PDF's bytes and its path on disk.
 */
package com.tallevel.grdroid.interfaces

interface DownloadPdfFileListener {
    fun onPdfReady(pdfStream: ByteArray?, pathDiskPDF: String?)
}
