/*
 * Launches a coroutine in the receiver scope that downloads the image with a blocking call and
 * then notifies the optional listener.
 */
package com.tallevel.sociales.utils

import com.tallevel.grdroid.interfaces.DownloadListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.downloadImageAsync(urlImg: String, path: String, fileName: String, listener: DownloadListener?) = launch {
    Utils.downloadImageSync(urlImg, path, fileName)
    listener?.onImagesReady()
}
