package com.tallevel.sociales.utils

import androidx.core.content.FileProvider

/**
 * Content Provider used to share files through content URIs.
 * All shared locations must be defined in provider_path.xml.
 */
class GenericFileProvider : FileProvider()
