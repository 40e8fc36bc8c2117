package com.tallevel.grdroid.parsers

import com.tallevel.grdroid.grid.GRIDContentHandler

/**
 * Stores the text of every element in a ContentValues under the element's local name, e.g.
 * `<boolean>true</boolean>` gives {boolean=true}. This is the ContentValues mode of
 * GRIDContentHandler, so callers build it with a ContentValues.
 */
typealias BasicContentHandler = GRIDContentHandler
