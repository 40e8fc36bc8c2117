/*
 * Fills a list of SocialConfig from share XML as a SAX handler. startElement empties the inherited
 * text buffer sb, so when an element closes, sb holds only the text read since the last start tag.
 * endElement either copies that text into the matching field of the config being built, or, when a
 * network tag closes, stamps the type, appends the config and starts a fresh one. The child tags
 * of a network must therefore close before its own closing tag, or their values land in the next
 * config.
 */
package com.tallevel.grshare

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

/**
 * Clase que parsea los datos de la URL de compartir de cada red social
 * Se asume que el XML siempre vendrá ordenado
 * <sociales>
 *  <facebook>
 *      <titulo></titulo>
 *      <texto></texto>
 *      <urlimagen></urlimagen>
 *      <urlcompartir></urlcompartir>
 *      <urlDominio></urlDominio>
 *  </facebook>
 *  ....
 * </sociales>
 */

class ShareServiceParser(configs: MutableList<SocialConfig>?) : ContentHandlerBaseImpl() {
    /**
     * Each TAGI_ index must equal the position of its name in TAGS_SOCIAL, because findTag returns
     * that position.
     */
    private var TAGI_FACEBOOK = 0
    private val TAGI_TWITTER = 1
    private val TAGI_EMAIL = 2
    private val TAGI_WHATS = 3
    private val TAGI_DEFAULT = 4
    /**
     * These indexes must equal the positions in TAGS: titulo 0, texto 1, urlDominio 2, urlimagen
     * 3, urlcompartir 4.
     */
    private var TAGI_TITULO = 0
    private val TAGI_TEXTO = 1
    private val TAGI_DOMAIN = 2
    private val TAGI_IMG = 3
    private val TAGI_SHARE = 4
    private val TAGS_SOCIAL = arrayOf("facebook", "twitter", "correo", "whatsapp", "default")
    private val TAGS = arrayOf("titulo", "texto", "urlDominio", "urlimagen", "urlcompartir")
    private val configs: MutableList<SocialConfig>
    private var config: SocialConfig

    override fun startElement(uri: String?, localName: String?, qName: String?,
                              atts: Attributes?) {
        // Clearing here drops any text between a parent's start tag and its first child, so only
        // leaf text reaches setValue.
        sb.delete(0, sb.length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        val tag = findTag(TAGS_SOCIAL, localName!!)
        // For example, closing facebook gives 0, which sets FACEBOOK, stores the config and opens
        // a new one. Closing sociales gives -1 and goes to setValue, where it matches no field and
        // is ignored.
        if (tag >= 0) {
            setType(config, tag)
            configs.add(config)
            config = SocialConfig()
        } else {
            val value = sb.toString()
            setValue(localName, value)
        }
    }

    /**
     * Names not in TAGS give -1 and change nothing. A repeated field tag overwrites the earlier
     * value.
     */
    private fun setValue(name: String, value: String) {
        val tag = findTag(TAGS, name)
        if (tag == TAGI_TITULO) {
            config.title=value
        } else if (tag == TAGI_TEXTO) {
            config.content=value
        } else if (tag == TAGI_DOMAIN) {
            config.domain=value
        } else if (tag == TAGI_IMG) {
            config.urlImg=value
        } else if (tag == TAGI_SHARE) {
            config.urlShare=value
        }
    }

    private fun setType(config: SocialConfig, type: Int) {
        if (type == TAGI_FACEBOOK) {
            config.type =SocialConfig.SHARE_TYPE.FACEBOOK
        } else if (type == TAGI_TWITTER) {
            config.type =SocialConfig.SHARE_TYPE.TWITTER
        } else if (type == TAGI_EMAIL) {
            config.type =SocialConfig.SHARE_TYPE.EMAIL
        } else if (type == TAGI_WHATS) {
            config.type =SocialConfig.SHARE_TYPE.WHATSAPP
        } else if (type == TAGI_DEFAULT) {
            config.type =SocialConfig.SHARE_TYPE.DEFAULT
        }
    }

    init {
        // A non-null list is filled in place, so the caller reads the parsed configs from the list
        // it passed in.
        this.configs = configs ?: ArrayList()
        config = SocialConfig()
    }
}
