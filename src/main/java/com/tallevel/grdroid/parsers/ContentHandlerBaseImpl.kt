/*
 * Gives SAX handlers empty versions of every callback except startElement and endElement, which
 * subclasses supply; characters gathers element text into the shared buffer sb, which subclasses
 * clear on start tags and read on end tags.
 */
package com.tallevel.grdroid.parsers

import org.xml.sax.ContentHandler
import org.xml.sax.Locator

abstract class ContentHandlerBaseImpl protected constructor() : ContentHandler {
    @JvmField
    protected var sb = StringBuilder()

    protected fun findTag(tagGroup: Array<String>, tag: String?): Int {
        for (i in tagGroup.indices) {
            // Returns the first case-insensitive match, so findTag(arrayOf("a", "B"), "b") gives
            // 1; a null or unmatched tag gives -1.
            if (tag?.equals(tagGroup[i], true) == true) {
                return i
            }
        }
        return -1
    }

    public override fun endDocument() {
    }

    public override fun endPrefixMapping(prefix: String) {
    }

    public override fun ignorableWhitespace(ch: CharArray, start: Int, length: Int) {
    }

    public override fun processingInstruction(target: String, data: String) {
    }

    public override fun setDocumentLocator(locator: Locator) {
    }

    public override fun skippedEntity(name: String) {
    }

    public override fun characters(ch: CharArray, start: Int, length: Int) {
        // SAX may deliver one element's text over several calls, so chunks are appended.
        sb?.append(ch, start, length)
    }

    public override fun startDocument() {
    }

    public override fun startPrefixMapping(prefix: String, uri: String) {
    }
}
