/*
 * Holds the fields of one access-validation reply and turns its coded values into readable text.
 * The fields are public and are set one at a time. In this program ValidaAccesoContentHandler sets
 * them while parsing XML, so each string field stays null until its tag has been read. status and
 * appEstatus are kept as strings and are only converted through Utilities.coarseInt when
 * statusDescription or statusApp is read. emptyCredentials builds a fresh instance whose codes
 * stand for a closed app and an invalid login.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.utilerias.Utilities

class ValidaAcceso() {

  var tokenApp: String? = null
  /**
   * Holds one of the USERTYPE_ constants and starts at 0, which equals USERTYPE_ANONYMUS.
   */
  var userType = 0
  /**
   * Raw status code as text. statusDescription converts it and compares the result with the
   * STATUS_ constants.
   */
  var status: String? = null
  var appEstatus: String? = null
  var noSubscriptor: String? = null
  var nombreSuscriptor: String? = null
  var ticket: String? = null
  var valorEncriptado: String? = null
  var usuarioInfostats: String? = null
  var fechaRegistro: String? = null
  var idUniversal: String? = null
  var urlEstatus: String? = null
  var diasPorNavegarTrial: String? = null
  var alertaTrial: String? = null
  var userName: String? = null
  var timestamp: Long = 0
  var perfilSuscriptor: String? = null
  var isTrial = false

  /**
   * Converts appEstatus through Utilities.coarseInt, with 2 (the value of STATUS_APP_CLOSED) as
   * the second argument. Nothing is cached, so the value is recomputed on every read and follows
   * later writes to appEstatus.
   */
  val statusApp: Int
    get() = Utilities.coarseInt(appEstatus, 2)

  /**
   * Sets the five identity fields to empty strings, not null. status, appEstatus, userType,
   * timestamp and the other fields keep their values, so statusApp and statusDescription still
   * report the last reply.
   */
  fun clear() {
    tokenApp = ValidaAcceso.EMPTY
    noSubscriptor = ValidaAcceso.EMPTY
    nombreSuscriptor = ValidaAcceso.EMPTY
    ticket = ValidaAcceso.EMPTY
    userName = ValidaAcceso.EMPTY
  }

  /**
   * Maps userType to an English label. Only 0, 1 and 3 have names, so 2 or any other number yields
   * "Unknown userType".
   */
  val userTypeDescription: String
    get() {
      return when (userType) {
        ValidaAcceso.USERTYPE_ANONYMUS -> "Anonymus"
        ValidaAcceso.USERTYPE_SUBSCRIBER -> "Subscriber"
        ValidaAcceso.USERTYPE_REGISTERED -> "Registered"
        else -> "Unknown userType"
      }
    }

  /**
   * Converts status with STATUS_ERR_USR_PSW_INVALID as the second argument to Utilities.coarseInt,
   * then looks the number up among the STATUS_ constants. The codes are not contiguous: 4, 20 to
   * 24 and 32 to 34 have no entry and fall to "Unknown status". The labels mix English and Spanish
   * text as written.
   */
  val statusDescription: String
    get() {
      return when (Utilities.coarseInt(status, ValidaAcceso.STATUS_ERR_USR_PSW_INVALID)) {
        ValidaAcceso.STATUS_ERR_USR_PSW_INVALID -> "[Error] Invalid user/password"
        ValidaAcceso.STATUS_LOGIN_SUCCESS -> "[Ok] Login success"
        ValidaAcceso.STATUS_ERR_MAX_DEVICES -> "[Error] Max devices reached"
        ValidaAcceso.STATUS_ERR_TRIAL_EXPIRED -> "[Error] Trial expired"
        ValidaAcceso.STATUS_ERR_TRIAL_UNAUTHORIZED -> "[Error] Trial unauthorized"
        ValidaAcceso.STATUS_ERR_SUB_SUSPENDED -> "[Error] Subscription suspended"
        ValidaAcceso.STATUS_LOGOUT_SUCCESS -> "[Info] Logout success"
        ValidaAcceso.STATUS_LOGOUT_ERROR -> "[Info] Logout error"
        ValidaAcceso.STATUS_ERR_FRIENDLY_NAME_REQ -> "[Error] Friendly name required"
        ValidaAcceso.STATUS_ERR_INVALID_SESSION -> "[Error] Invalid session"
        ValidaAcceso.STATUS_ERR_INVALID_USR_PSW_RETRY -> "[Error] Invalid user/password retry"
        ValidaAcceso.STATUS_ERR_MAX_TRIAL -> "[Error] Max trial"
        ValidaAcceso.STATUS_ERR_MAX_TRIAL_2 -> "[Error] Max trial 2"
        ValidaAcceso.STATUS_FB_LINKING_ERROR -> "[Facebook] Linking error"
        ValidaAcceso.STATUS_FB_REGISTRATION_ERROR -> "[Facebook] Registration error"
        ValidaAcceso.STATUS_FB_PERMISSION_ERROR -> "[Facebook] Permission error"
        ValidaAcceso.STATUS_FB_LINKING_SUCCESS -> "[Facebook] Linking success"
        ValidaAcceso.STATUS_FB_USR_ALREADY_LINKED -> "[Facebook] User already linked"
        ValidaAcceso.STATUS_FB_SLOT_UNAVAILABLE -> "[Facebook] Slot unavailable"
        ValidaAcceso.STATUS_ERR_INVALID_DATA -> "[Error] Invalid data"
        ValidaAcceso.STATUS_ERR_GOOGLE_ASOCIATED_WITH -> "[Error] Tu cuenta de Google está asociada a una compra activa."
        ValidaAcceso.STATUS_ERR_CANT_CREATE_ACCOUNT -> "[Error] No es posible crear tu cuenta en este momento, favor de intentar más tarde."
        ValidaAcceso.STATUS_ERR_ACCOUNT_NOT_CONFIRMED -> "[Error] Tu cuenta no ha sido confirmada, confirma la información enviada a tu correo."
        ValidaAcceso.STATUS_ERR_INVALID_EMAIL -> "[Error] Formato de correo electrónico inválido."
        ValidaAcceso.STATUS_ERR_INVALID_CHARACTERS -> "[Error] Caracteres inválidos en la cuenta de usuario."
        ValidaAcceso.STATUS_ERR_INVALID_CHARACTERS_PWD -> "[Error] Caracteres inválidos en la contraseña."
        ValidaAcceso.STATUS_LINK_ACCOUNT -> "[Message] Liga tu cuenta!."
        ValidaAcceso.STATUS_ERR_DELETING_REGISTRY -> "[Warning] No se pudo eliminar tu registro de usuario, favor de intentar más tarde.."
        else -> "Unknown status"
      }
    }

  /**
   * statusDescription matches these status numbers one for one, so changing a constant changes
   * which label a given reply receives.
   */
  companion object {
    const val USERTYPE_ANONYMUS = 0
    const val USERTYPE_SUBSCRIBER = 1
    const val USERTYPE_REGISTERED = 3
    const val STATUS_ERR_USR_PSW_INVALID = 0
    const val STATUS_LOGIN_SUCCESS = 1
    const val STATUS_ERR_MAX_DEVICES = 2
    const val STATUS_ERR_TRIAL_EXPIRED = 3
    const val STATUS_ERR_TRIAL_UNAUTHORIZED = 5
    const val STATUS_ERR_SUB_SUSPENDED = 6
    const val STATUS_LOGOUT_SUCCESS = 7
    const val STATUS_LOGOUT_ERROR = 8
    const val STATUS_ERR_FRIENDLY_NAME_REQ = 9
    const val STATUS_ERR_INVALID_SESSION = 10
    const val STATUS_ERR_INVALID_USR_PSW_RETRY = 11
    const val STATUS_ERR_MAX_TRIAL = 12
    const val STATUS_ERR_MAX_TRIAL_2 = 13
    const val STATUS_FB_LINKING_ERROR = 14
    const val STATUS_FB_REGISTRATION_ERROR = 15
    const val STATUS_FB_PERMISSION_ERROR = 16
    const val STATUS_FB_LINKING_SUCCESS = 17
    const val STATUS_FB_USR_ALREADY_LINKED = 18
    const val STATUS_FB_SLOT_UNAVAILABLE = 19
    const val STATUS_ERR_INVALID_DATA = 25
    const val STATUS_ERR_GOOGLE_ASOCIATED_WITH = 26
    const val STATUS_ERR_CANT_CREATE_ACCOUNT = 27
    const val STATUS_ERR_ACCOUNT_NOT_CONFIRMED = 28
    const val STATUS_ERR_INVALID_EMAIL = 29
    const val STATUS_ERR_INVALID_CHARACTERS = 30
    const val STATUS_ERR_INVALID_CHARACTERS_PWD = 31
    const val STATUS_LINK_ACCOUNT = 35
    const val STATUS_ERR_DELETING_REGISTRY = 36
    /**
     * Private, so clear() is the only shown code that writes this empty string.
     */
    private const val EMPTY = ""
    /**
     * App-state codes to compare against the number returned by statusApp.
     */
    const val STATUS_APP_OPEN = 0
    const val STATUS_APP_PRE_CLOSE = 1
    const val STATUS_APP_CLOSED = 2
    /**
     * This is a getter, so each read builds a new instance and callers never share one. appEstatus
     * "2" is the text of STATUS_APP_CLOSED and status "0" is the text of
     * STATUS_ERR_USR_PSW_INVALID. userType stays 0, which is USERTYPE_ANONYMUS.
     */
    val emptyCredentials: ValidaAcceso
      get() {
        val credentials = ValidaAcceso()
        credentials.appEstatus = "2"
        credentials.status = "0"
        return credentials
      }
  }
}
