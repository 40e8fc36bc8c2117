/*
 * Plain holder of one network's share texts, with every field null until ShareServiceParser or
 * Share sets it.
 */
package com.tallevel.grshare

/**
 * Share texts of one social network, read by ShareServiceParser from one block of the share
 * service reply (facebook, twitter, correo, whatsapp or default). Share fills the "[tag]"
 * placeholders of every field once the reply is parsed.
 */
class SocialConfig {
    var title: String? = null
    var content: String? = null
    var domain: String? = null
    var urlImg: String? = null
    var urlShare: String? = null
    var filePath: String? = null
    var type: SHARE_TYPE? = null

    /**
     * REPORT_COMMENTS is a type beyond the five reply blocks named above.
     */
    enum class SHARE_TYPE {
        FACEBOOK,
        TWITTER,
        EMAIL,
        WHATSAPP,
        DEFAULT,
        REPORT_COMMENTS
    }
}
