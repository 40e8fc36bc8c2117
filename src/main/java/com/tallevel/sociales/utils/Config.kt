/*
 * Holds a flat set of compile-time string constants that other code uses as lookup names for
 * configuration, preference, ad, module and statistics entries. The object has no state or
 * behavior, only names mapped to key strings. The block comments group the keys by topic, but any
 * code that reads or writes an entry depends only on the string value, not on the group or the
 * Kotlin name. Because every member is a `const val`, the value is inlined wherever it is used, so
 * a changed string takes effect only after dependent code is recompiled.
 */
package com.tallevel.sociales.utils

/**
 * "unused" silences warnings for constants that no code references, and "ConstantConditionIf"
 * silences the inspection for if conditions that are always true or false.
 */
@Suppress("unused", "ConstantConditionIf")
object Config {

    /*
     * General config keys
     */
    const val VAL_DEBUG_MODE = "debugmode"
    const val VAL_START_AS_DEBUG = "firstinstall"
    const val VAL_IDPLAZA = "idplaza"
    const val VAL_PAGINACION = "num_paginacion"
    const val VAL_FONT_FLOOR = "font_floor"
    const val VAL_DVC_MODEL = "dvc_model"
    const val VAL_RESTART_TIME = "restart_time"
    /**
     * This "is3_" string matches the prefix of every IS3MOD_ value further down, for example
     * "is3_tv" and "is3_nota".
     */
    const val VAL_MODULOIS = "is3_"
    const val VAL_ISNOMBRE = "is_nombre"
    const val VAL_NON_LEGACY_AD = "ad_non_legacy"
    const val VAL_SPLASH_MIN_TIME = "splash_min_duration"
    const val VAL_VERSIONS_SWG = "versions_swg"
    const val VAL_PRODUCT_IDS_SWG = "product_ids_swg"
    const val VAL_PRODUCT_IDS_TRIAL_SWG = "product_ids_trial_swg"
    /**
     * The capital "I" in "pubId" is part of the key; string comparison is case-sensitive, so
     * "entitlements_pubid" would name a different entry.
     */
    const val VAL_ENTITLEMENTS_PUBID = "entitlements_pubId"
    const val VAL_TIME_SHOWTRIAL = "time_showtrial"


    /*
     * Start config keys
     */
    const val VAL_AD_REFRESH = "tiempo_anuncio_refrescado"
    /**
     * The "rpv_" pair shares a prefix: one key is an on/off switch and the other a maximum count.
     */
    const val VAL_RPV_ENABLED = "rpv_enabled"
    const val VAL_RPV_MAX_ITEMS = "rpv_max_items"


    /*
    * Ooyala video player keys
    */
    const val VAL_PCODE = "pcode_ooyala"
    /**
     * Both Ooyala keys end in "_ooyala", while the player timeout key beside them has no such
     * suffix.
     */
    const val VAL_PDOMAIN = "pdomain_ooyala"
    const val VAL_PLAYER_TIMEOUT = "player_timeout"

    /*
     * YouTube config keys
     */
    const val YT_ERRORS_WITHOUT_FALLBACK = "yt_err_wo_fallback"

    /*
     *  Modulo config keys
     */

    const val URL_BUSQ_VIDBYID = "url_busq_vidbyid"

    /*
     * Sharing keys
     */

    const val VAL_SHARE_PRODUCT = "share_product"
    const val VAL_SHARE_MSG = "share_msg"
    const val VAL_SHARE_VERSION = "share_version"
    const val VAL_SHARE_COMPOSER = "share_composer"
    const val VAL_SHARE_VIDEO = "share_video"


    /*
     * Stats
     */
    const val IS3FP_LOMASVISTO = "LoMasVisto"
    /**
     * IS3FP_ values are capitalized names without the "is3_" prefix, so none of them can equal an
     * IS3MOD_ key. For example, "Gossip" differs from "is3_gossip".
     */
    const val IS3FP_EIMOSAICO = "EIMosaico"
    const val IS3FP_GOSSIP = "Gossip"
    const val IS3FP_FOTOTIENDA_BUSQUEDA = "FototiendaBusqueda"
    const val IS3FP_FOTOTIENDA_PORTADA = "FototiendaPortada"
    const val IS3FP_TVSEARCH = "TVBusqueda"
    const val IS3FP_TVVIDEO = "TVVideo"
    const val IS3FP_INVITANOS = "Invitanos"
    const val IS3FP_MISAS = "Misas"
    const val IS3FP_TVHOME = "TVHome"

    /* IS3 MODULES
     */

    const val IS3MOD_FOTOGALERIA = "is3_fotogaleria"
    /**
     * Each IS3MOD_ key is "is3_" followed by a lower-case module name. The four IS3MOD_SHARE_ keys
     * differ only in their last suffix: email, fb, tw and wa.
     */
    const val IS3MOD_MICARPETA = "is3_micarpeta"
    const val IS3MOD_PORTADA = "is3_portada_principal"
    const val IS3MOD_TV = "is3_tv"
    const val IS3MOD_TV_SEARCH = "is3_busqueda_tv"
    const val IS3MOD_LOMASVISTO = "is3_lomasvisto"
    const val IS3MOD_EI_MOSAICO = "is3_ei_mosaico"
    const val IS3MOD_EI_PAG = "is3_ei_pagina"
    const val IS3MOD_FOTOTIENDA = "is3_fototienda"
    const val IS3MOD_MISAS = "is3_misas"
    const val IS3MOD_GOSSIP = "is3_gossip"
    const val IS3MOD_INVITANOS = "is3_invitanos"
    const val IS3MOD_SHARE_EMAIL = "is3_compartir_email"
    const val IS3MOD_SHARE_FB = "is3_compartir_fb"
    const val IS3MOD_SHARE_TW = "is3_compartir_tw"
    const val IS3MOD_SHARE_WA = "is3_compartir_wa"
    const val IS3MOD_VIDEO = "is3_video_player"
    const val IS3MOD_NOTA = "is3_nota"

    /*
     * Preferences
     */

    const val APP_VERSION = "app_version"
    const val URL_WS_NOTICIAS = "url_ws_noticias"
    const val URL_WS_BUSQUEDAS = "url_ws_busquedas"
    const val URL_WS_ARTICULOS = "url_ws_articulos"
    const val URL_WS_LIGA_UNIVERSAL = "url_ws_liga_universal"
    const val URL_IGLESIAS = "url_iglesias"
    const val URL_OPT_MIEMBRO = "url_opt_miembro"
    const val URL_WEBSITE = "url_website"
    const val URL_HOROSCOPOS = "url_horoscopos"
    const val URL_GRID = "url_grid"
    const val URL_VACCESO_GRID = "url_vacceso_grid"
    const val URL_PRIVACIDAD = "url_privacidad"
    const val URL_SUSCRIPTOR = "url_suscriptor"
    const val URL_SHARE = "url_share"
    const val URL_ACCESO = "url_acceso"
    /**
     * This has the same string, "url_suscriptor", as URL_SUSCRIPTOR above, so both names read and
     * write one single entry.
     */
    const val URL_ACCESO_SUSCRIPTOR = "url_suscriptor"
    const val URL_ACCESO_OPCIONES = "url_acceso_opciones"
    /**
     * The key string does not always follow the constant name. This URL_ constant uses
     * "path_registro", and the nearby URL_GET_EXP_CXENSE uses "get_exp_cxense" with no "url_"
     * prefix.
     */
    const val URL_REGISTRO_COMPRA = "path_registro"
    const val URL_LOMASVISTO = "url_lomasvisto"
    const val URL_CONCENTRADORA = "url_concentradora"
    const val URL_IMPRESA = "url_impresa"
    const val URL_FOTOTIENDA = "url_fototienda"
    const val URL_FTPREVFOTO = "url_fprevurl"
    const val URL_FTPREVFOTOG = "url_fgprevurl"
    const val URL_FOTOTIENDA_LMR = "url_tvfototienda_lmr"
    const val URL_LINK_TOKEN_SWG = "url_vincula_token_swg"
    const val URL_VIDEO_NEWSLETTER = "url_video_newsletter"
    const val URL_CTRL_IMPRESA = "url_ctrl_impresa"
    const val URL_GET_EXP_CXENSE = "get_exp_cxense"

    const val URL_PN_WS = "url_pn_ws"
    const val PN_RD = "pn_rd"
    const val PN_ID_DISP = "pn_id_disp"
    const val PN_SID = "pn_sid"
    const val PN_CPA = "pn_cpa"
    const val PN_CAN = "pn_can"
    const val PN_ID_APP = "pn_idapp"
    const val PN_OAC = "pn_oac"
    const val PN_SOUND = "pn_sound"
    const val PN_VIBRATION = "pn_vibration"
    const val PN_ICON = "pn_icon"
    const val PN_RESUMEN = "pn_resumen"


    const val FT_ANIO_MINIMO = "ft_anio_minimo"


    const val CX_SITES_ID = "sitesid"
    /**
     * Unlike most keys here, CX_USERNAME, CX_LOAD_SEGMENTS and both CX_SITEGROUP_ keys use
     * upper-case strings. The value "CX_LOAD_AD" also differs from its constant name.
     */
    const val CX_USERNAME = "CX_USER"
    const val CX_LOAD_SEGMENTS = "CX_LOAD_AD"
    const val CX_SITEGROUP_ID = "CX_SITEGROUP_ID"
    const val CX_SITEGROUP_ID_GLOBAL = "CX_SITEGROUP_ID_GLOBAL"

    /**
     * Both PN_ keys here carry the "pn_" prefix used by the push keys above, so a search by prefix
     * would match them as well.
     */
    const val PN_GCM_REG_TOKEN = "pn_gcm_reg_token"
    const val PN_MSG_REGISTRY = "pn_registry"


    const val URL_ESQUEMA = "url_esquema"
    const val VAL_ID_ESQUEMA = "id_squeme"
    const val VAL_ID_PORTADA_PLAY = "id_portada_play"

    const val VAL_PUSH_MIN_VERSION = "pn_mincode"


    /*
     * Facebook URLS
     */

    const val FB_APP_ID = "fb_app_id"
    const val FB_REDIRECT = "fb_redirect"

    /*
     * Api to get static images
     */

    const val URL_APPICON = "url_appicon"

    /*
     * WS interaccion
     */

    const val URL_STYLES = "url_styles"
    const val VAL_ASPECTO_CELDA = "aspecto_celda"  // Aspecto celda
    const val MODO_TEXTO = "modo_texto"    // Modo texto
    const val VAL_PORTADA_TSTAMP = "portada_timestamp"
    const val VAL_REFRESH_PORTADA = "refresh_portada"
    const val VAL_CONFIG_TIMESTAMP = "config_timestamp"
    const val VAL_CONFIG_REFRESH = "config_refresh_time"
    const val VAL_STYLE_VERSION = "styles_version"
    const val VAL_STYLE_LAST_VERSION = "style_last_version"
    const val VAL_RETRY_GRID = "retry_grid"
    const val VAL_RETRY_SESSION = "retry_session"
    const val VAL_RETRY_ATTEMPS = "retry_attempts"


    /**
     * The key string is just "version". It is distinct from "app_version", "styles_version" and
     * "share_version", so it names a separate entry.
     */
    const val VAL_ALERTAS = "version"

    const val URL_ADCONFIG = "url_anuncios"
    const val VAL_ADCONFIG = "ad_config"
    const val AD_FLIP = "flip"

    /*
    * Mas info
    */

    const val VAL_EMAIL_CARTAS = "email_cartas"
    const val VAL_EMAIL_CONTACTO = "email_contacto"
    const val VAL_TEL_PUBLICIDAD = "tel_publicidad"
    const val VAL_TEL_AYUDA = "tel_ayuda"

    const val VAL_DISCOVER_BEHAVIOR = "discover_behavior"
    const val VAL_ADID = "adid"
    /*
    GPS
     */
    const val GPS_STOPLISTENER = "gps_stop_listener"
    /**
     * This has the same value as GPS_STOPLISTENER, "gps_stop_listener", so either name reaches the
     * same entry.
     */
    const val VAL_GPS_STOP = "gps_stop_listener"
    const val GPS_MESSAGE = "gps_mensaje"
    const val GPS_LATITUDE = "gps_latitude"
    /**
     * GPS_ and VAL_GPS_ pairs differ only by the underscore: "gps_latitude" versus "gpslatitude"
     * are two separate keys. The same holds for longitude and timestamp.
     */
    const val VAL_GPS_LATITUDE = "gpslatitude"
    const val GPS_LONGITUDE = "gps_longitude"
    const val VAL_GPS_LONGITUDE = "gpslongitude"
    const val GPS_TIME = "gps_timestamp"
    const val VAL_GPS_TIME = "gpstimestamp"
    const val GPS_OK = "gps_ok"
    const val GPS_CANCEL = "gps_cancel"
    const val GPS_DAYSENABLED = "gps_daysenable"
    const val GPS_TIMEOUT = "gps_timeout"
    /**
     * Unlike the latitude, longitude and time pairs, GPS_TIMEOUT and VAL_GPS_TIMEOUT share the
     * same string "gps_timeout", so they are one key.
     */
    const val VAL_GPS_TIMEOUT = "gps_timeout"
    const val URL_ADS_CATALOG = "url_ads_catalog"

    /*
    AD
     */

    const val AD_ART_BTM = "art2_bottom"
    const val AD_SPLASH = "splash"
    const val AD_ARTICULOS = "articulos"
    const val AD_IMPRESA_PORTADA = "impresaportada"
    const val AD_EMERGENTE = "emergente"
    const val AD_FG_BTM = "fotogaleria2_bottom"
    const val AD_FG_INTERAC = "fotogaleria2_interac"
    const val AD_IGLESIAS_LST = "iglesias2_listado"
    const val AD_PORTADAS = "portadas"
    const val AD_PORTADA_LST = "portada2_listado"
    const val AD_FOTOTIENDA_LST = "fototienda2_listado"
    const val AD_MICARPETA_LST = "micarpeta2_listado"
    const val AD_CARGADO_BTM = "cargado2_bottom"
    const val AD_ARTICULO_INCLUDE = "adinclude"
    const val AD_EI_BOTTOM = "ei2_bottom"
    const val AD_USE_LEGACY = "ad_use_legacy"
    const val AD_ARCO = "arco"
    /**
     * Although it carries the VAL_ prefix, its string "ad_random" starts with "ad_" like the
     * ad-related keys.
     */
    const val VAL_RANDOM = "ad_random"


    /* Padding for ads */

    const val AD_PADDING_TOP = "ad_padding_top"
    const val AD_PADDING_BOTTOM = "ad_padding_bottom"
    const val AD_OPEN_EX_BROWSER = "ad_open_browser"

    /*
     * Suburbana and fototienda keys
     */
    const val VAL_SUBNOMBRE = "nombre"
    const val VAL_SUBPLAZA = "id_subplaza"
    const val VAL_SUBIDGRUPO = "idgrupo"
    const val VAL_OPCIONESFOTOTIENDA = "fototienda_sub"
    const val VAL_SUBIDFOTOTIENDA = "idfototienda"
    const val VAL_MAX_FOTOTIENDA = "max_busqueda_fototienda"

    /*
     * Menu Social
     */

    const val MENU_INSTAGRAM = "instagramURL"
    /**
     * The MENU_ keys use camelCase strings ending in "URL", so any lookup must match that exact
     * casing.
     */
    const val MENU_FACEBOOK = "facebookURL"

    const val MENU_TWITTER = "twitterURL"

    /*
     * Suburbana
     */

    const val VAL_SEL_SUB_ID = "selectedSuburbanaId"
    const val VAL_SEL_SUB_NOMBRE = "selectedSuburbanaNombre"
    const val VAL_SEL_EI_ID = "selectedEiId"

    const val VAL_OPEN_BROWSER = "open_out_browser"

    const val URL_TRANSFORMER = "url_transformer"
    const val URL_AM_RESULTADO = "url_am_resultado"

    const val URL_GRAFICOS = "graficos"

    const val URL_ANDROIDSTORE = "url_android_store"
    const val URL_BB10STORE = "url_bb10_store"
    const val URL_AMAZONSTORE = "url_amazon_store"
    const val URL_ESPECIAL = "url_xmlespecial"
    /**
     * This has the same value, "url_xmlespecial", as URL_ESPECIAL on the previous line, so both
     * constants name one entry.
     */
    const val URL_ESCAPE = "url_xmlespecial"

    const val URL_EMAIL_SHARE = "url_email_share"
    const val URL_INFOSTATS3 = "url_is3"
    const val URL_INFOSTATS2 = "url_is2"

    const val VAL_VERSIONES_SKU = "versiones_sku"
    const val VAL_TIME_SHOWAD = "tiempo_anuncio_articulo"

    const val URL_WSSHARE = "url_wsshare"
    /**
     * The string "validar_acceso_pwall" has no "url_" prefix and does not mirror the constant
     * name. The same holds for URL_ENTITLEMENTS, whose value is "url_swg".
     */
    const val URL_ACCESO_SWG = "validar_acceso_pwall"
    const val URL_ENTITLEMENTS = "url_swg"
    const val URL_SAVE_PURCHASE_SWG = "url_guarda_compra_swg"
    const val URL_SAVE_USER_DATA = "url_guarda_usuario_swg"

    const val VAL_NEXUS_CATALOG_CHECKSUM = "nexusCatChecksum"

    /*
    Extras
     */
    const val VAL_CONTENT_TYPE = "content_type"
    const val VAL_CARDVIEW_VISIBLE = "cardview_visible"

    /*
    List
     */
    const val VAL_LIST_SHOW_MARGIN = "list_show_margin"
    const val VAL_LIST_MARGIN_COLOR = "list_margin_color"

    /*
    Permissions
     */
    const val VAL_PERMISSION_REQUESTED = "permission_requested"

    /*
     * Otros
     */

    const val VAL_MARGEN_PAGER = "margen_pager"
    const val VAL_TICKET = "TicketId"
    const val VAL_TWID = "tw_id"
    const val VAL_GRCIDCOM = "grcidcom"
    const val VAL_GRCIDELEM = "grcidelem"
    /**
     * "idfpIS" mixes cases; like every key here, it must be matched exactly.
     */
    const val VAL_IDFPIS = "idfpIS"

    const val VAL_IGNORE_DOMAINS = "ignore_domains"

    /*
     * Webservices
     */
    const val VAL_WS_TIMEOUT = "ws_timeout"
    /**
     * This is paired with VAL_WS_TIMEOUT above, and both share the "ws_" prefix. Nothing in this
     * object fixes the unit or default of the values stored under them.
     */
    const val VAL_WS_SLEEPTIME = "ws_sleeptime"


    /*
     * Incrustar video
     */

    const val SHARE_TIMEOUT = "share_timeout"

}
