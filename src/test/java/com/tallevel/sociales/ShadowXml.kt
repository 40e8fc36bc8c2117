/*
 * Replaces the three overloads of android.util.Xml.parse under Robolectric. Each overload wraps
 * its input in a SAX InputSource and passes it, with the caller's ContentHandler, to one private
 * parse that builds a fresh namespace-aware JDK reader on every call.
 */
package com.tallevel.sociales

import android.util.Xml
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import java.io.InputStream
import java.io.Reader
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

/**
 * The host's SAX parser for android.util.Xml.parse: a device parses with its native Expat, which
 * Robolectric lacks; here the JDK's namespace-aware parser does the same work.
 */
@Implements(Xml::class)
object ShadowXml {
    private fun parse(source: InputSource, handler: ContentHandler) {
        val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
        reader.contentHandler = handler
        reader.parse(source)
    }

    @JvmStatic @Implementation
    fun parse(xml: String, contentHandler: ContentHandler) = parse(InputSource(StringReader(xml)), contentHandler)

    @JvmStatic @Implementation
    fun parse(reader: Reader, contentHandler: ContentHandler) = parse(InputSource(reader), contentHandler)

    /**
     * The constant names of Xml.Encoding use underscores (UTF_8) while SAX expects hyphenated
     * names (UTF-8), hence the replace.
     */
    @JvmStatic @Implementation
    fun parse(stream: InputStream, encoding: Xml.Encoding, contentHandler: ContentHandler) =
        parse(InputSource(stream).apply { this.encoding = encoding.name.replace('_', '-') }, contentHandler)
}
