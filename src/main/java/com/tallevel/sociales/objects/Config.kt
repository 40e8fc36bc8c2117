package com.tallevel.sociales.objects

import android.content.ContentValues

/**
 * A downloaded config row (name, value, nodegroup, persist), as ConfigParser builds it.
 */
typealias Config = ContentValues
