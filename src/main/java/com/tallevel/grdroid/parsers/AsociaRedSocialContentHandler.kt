/*
 * Fills a single AsociaRedSocial from an XML response: each start tag empties the buffered text
 * sb, each end tag copies that text into the field matching its local name, and attachDownloadData
 * puts the filled object in the caller's map under KEY_FB.
 */
package com.tallevel.grdroid.parsers

import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.objects.AsociaRedSocial
import org.xml.sax.Attributes

/**
 * Handler utilizado para procesar la respuesta de asociación con una red social.
 */
class AsociaRedSocialContentHandler : XmlDownloader.XmlContentHandler() {
    private val asociaGoogle = AsociaRedSocial()

    public override fun attachDownloadData(downloadData: MutableMap<String, Any?>?) {
        // A null map receives nothing, so the parsed result never reaches the caller.
        if (downloadData != null) {
            downloadData.put(KEY_FB, asociaGoogle)
        }
    }

    public override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    public override fun endElement(uri: String, localName: String, qName: String) {
        // Matching is case-sensitive, other tags are ignored, and a repeated tag overwrites the
        // earlier value.
        when (localName) {
            TAG_ID_ESTATUS -> asociaGoogle.idEstatus = sb.toString()
            TAG_DESCRIPCION -> asociaGoogle.descripcion = sb.toString()
            TAG_DESCRIPCION_SP -> asociaGoogle.descripcionSp = sb.toString()
        }
    }

    companion object {
        /**
         * Llave principal del resultado del parser.
         */
        const val KEY_FB = "FB"
        private const val TAG_ID_ESTATUS = "IdEstatus"
        private const val TAG_DESCRIPCION = "descripcion"
        private const val TAG_DESCRIPCION_SP = "DescripcionSp"
    }
}
