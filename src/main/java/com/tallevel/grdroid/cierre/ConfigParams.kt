/*
 * Plain holder for configuration values with no logic of its own: every property is a nullable
 * String that starts as null and is only set by callers. Readers must therefore handle null for
 * any entry. Settings that look numeric, such as tiempoTrial, retryGrid or cierre_refresh_time,
 * are also kept as text and must be parsed where used.
 */
package com.tallevel.grdroid.cierre

class ConfigParams {
     var urlValidaAccesoGPS: String? = null
     var urlAccesoInapp: String? = null
     var urlXmlEspecial: String? = null
     var urlAccesoOpciones: String? = null
     var urlServicios: String? = null
     var tiempoTrial: String? = null
     var urlEsquema: String? = null
     var urlInfostats: String? = null
     var urlInfostats3: String? = null
     var urlGrid: String? = null
     var urlTransformer: String? = null
     var urlRegistroCompra: String? = null
     var retryGrid: String? = null
     var idTicket: String? = null
     var urlAccesoSwg: String? = null
     var urlOptMember: String? = null
     var urlReasignaReg: String? = null
     var urlEntitlements: String? = null
     var urlSaveUserData: String? = null
     var urlSavePurchaseSwg: String? = null
     var urlLinkTokenSwg: String? = null
     var urlAppExperience: String? = null
     var urlLogRequest: String? = null
     var urlAsociaFBSlotPrincipal: String? = null
     var urlQuitarSesion: String? = null
     var urlAmResultado: String? = null
     var productIdsSwg: String? = null
     var productIdsTrialSwg: String? = null
     var cierre_refresh_time: String? = null
     /**
      * Deprecated with an empty message, so each use gets a compiler warning but no suggested
      * replacement.
      */
     @Deprecated("")
     var versionsSwG: String? = null
     var infoSwG: String? = null
     var entitlementsPubId: String? = null
    /**
     * Deprecated in the same way, with no replacement named.
     */
    @Deprecated("")
    var perfilSuscriptor: String? = null
     /**
      * The Cx-suffixed fields follow the same rule: null until assigned, with no defaults.
      */
     var cx_load_ads: String? = null
     var descriptionCx: String? = null
     var imageCx: String? = null
     var idfpCx: String? = null
     var categoryCx: String? = null
     var datePubCx: String? = null
     var autorCx: String? = null
}
