/*
 * Fills a ValidaAcceso from the SAX events of an access reply. startElement empties the inherited
 * text buffer sb. endElement looks up the element's local name in TAGS through findTag and copies
 * the buffer text into the matching field. The same ValidaAcceso receives every write during the
 * document. endDocument then drops the handler's reference to it, so one handler serves one parse.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities

import org.xml.sax.Attributes

class ValidaAccesoContentHandler : ContentHandlerBaseImpl {

    /**
     * Target of every write in endElement. It is non-null from construction until endDocument.
     */
    private var acceso: ValidaAcceso?;
    
    /**
     * A null argument is replaced with a new ValidaAcceso, so the !! calls in endElement hold for
     * the whole parse.
     */
    constructor(acceso: ValidaAcceso?) {
        this.acceso = acceso ?: ValidaAcceso();
    }

    /**
     * Clearing sb at each opening tag keeps the previous element's text out of the next field.
     */
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length);
    }

    
    /**
     * findTag receives localName, not qName. Any result outside the 16 TAG_ constants matches no
     * branch, and the text is dropped. Every field gets the raw text except userType, which is
     * converted with Utilities.coarseInt and 0 as the second argument. For example,
     * <estatusCX>1</estatusCX> passes "1" through that call.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        when (findTag(TAGS, localName)) {
            TAG_ESTATUS -> {
                acceso!!.status = sb.toString();
            }
            TAG_TOKEN_APP -> {
                acceso!!.tokenApp = sb.toString();
            }
            TAG_URLESTATUS -> {
                acceso!!.urlEstatus = sb.toString();
            }
            TAG_USERNAME -> {
                acceso!!.userName = sb.toString();
            }
            TAG_DIATRIAL -> {
                acceso!!.diasPorNavegarTrial = sb.toString();
            }
            TAG_APPESTATUS -> {
                acceso!!.appEstatus = sb.toString();
            }
            TAG_NOSUSCRIPTOR -> {
                acceso!!.noSubscriptor = sb.toString();
            }
            TAG_NOMBRESUSCRIPTOR -> {
                acceso!!.nombreSuscriptor = sb.toString();
            }
            TAG_VALORENCRIPTADO -> {
                acceso!!.valorEncriptado = sb.toString();
            }
            TAG_ALERTATRIAL -> {
                acceso!!.alertaTrial = sb.toString();
            }
            TAG_TICKET -> {
                acceso!!.ticket = sb.toString();
            }
            TAG_USUARIOINFOSTATS -> {
                acceso!!.usuarioInfostats = sb.toString();
            }
            TAG_PERFIL_SUSCRIPTOR -> {
                acceso!!.perfilSuscriptor = sb.toString();
            }
            TAG_CX_USER -> {
                acceso!!.userType = Utilities.coarseInt(sb.toString(), 0);
            }
            TAG_FECHA_REGISTRO -> {
                acceso!!.fechaRegistro = sb.toString();
            }
            TAG_ID_UNIVERSAL -> {
                acceso!!.idUniversal = sb.toString();
            }
        }
    }

    /**
     * After this, an endElement for a listed tag would reach a null acceso through !!, so the
     * handler must not be reused for another document.
     */
    override fun endDocument() {
        acceso = null;
    }
    
    companion object {
      
        /**
         * Each constant is the index of its name in TAGS; for example, "estatusCX" sits at index
         * 13, which is TAG_CX_USER. Reordering TAGS without renumbering these constants would send
         * text into the wrong fields.
         */
        private const val TAG_ESTATUS = 0
        private const val TAG_TOKEN_APP = 1
        private const val TAG_URLESTATUS = 2
        private const val TAG_USERNAME = 3
        private const val TAG_DIATRIAL = 4
        private const val TAG_APPESTATUS = 5
        private const val TAG_NOSUSCRIPTOR = 6
        private const val TAG_NOMBRESUSCRIPTOR = 7
        private const val TAG_VALORENCRIPTADO = 8
        private const val TAG_ALERTATRIAL = 9
        private const val TAG_TICKET = 10
        private const val TAG_USUARIOINFOSTATS = 11
        private const val TAG_PERFIL_SUSCRIPTOR = 12
        private const val TAG_CX_USER = 13
        private const val TAG_FECHA_REGISTRO = 14
        private const val TAG_ID_UNIVERSAL = 15
      
        /**
         * Some tag names differ from the field names they fill: "token" fills tokenApp, "perfil"
         * fills perfilSuscriptor and "estatusCX" fills userType.
         */
        private val TAGS = arrayOf<String>(
        "estatus",
        "token",
        "urlEstatus",
        "userName",
        "diasPorNavegarTrial",
        "appEstatus",
        "noSuscriptor",
        "nombreSuscriptor",
        "valorEncriptado",
        "alertaTrial",
        "ticket",
        "usuarioInfostats",
        "perfil",
        "estatusCX",
        "fechaRegistro",
        "IdUniversal");
    }
}
