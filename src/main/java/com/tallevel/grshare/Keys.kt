/*
 * Holds mutable Twitter and Facebook app credentials and a twitter4j request token, each null
 * until set.
 */
package com.tallevel.grshare

import twitter4j.auth.RequestToken

class Keys {
    var twitterConsumerKey: String? = null
    var twitterConsumerSecret: String? = null
    var facebookAppId: String? = null
    var twitterRequestToken: RequestToken? = null
    var facebookRedirectUri: String? = null
}
