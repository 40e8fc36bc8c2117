package com.tallevel.grdroid.preferences

import android.content.Context

/**
 * Every accessor reads and writes the single private preferences file NAME_PREFERENCE, so all keys
 * here share one namespace.
 */
object GRPreferences {
    //preferencias del perfil
    private const val KEY_APP_VERSION = "app_version"
    private const val KEY_APP_NAME = "app_name"
    private const val KEY_ID_GRUPO = "id_grupo"
    private const val KEY_ID_PLAZA = "plaza_id"
    /**
     * Used as a prefix joined with the plaza id, one key per plaza.
     */
    private const val KEY_ID_ESQUEME = "idsqueme"
    private const val KEY_ID_DEVICE = "android_device_id"
    private const val KEY_LOAD_CX_ADS = "load_cx_ads"
    private const val KEY_UID1 = "uid1"
    private const val KEY_UID2 = "uid2"
    private const val KEY_URL_ESTATUS = "urlEstatus"
    private const val KEY_PLAZA_DESC = "plaza_desc"

    //Configuración de anuncios en temas
    private const val KEY_CONF_ANUNCIOS_DESACTIVADOS = "Config_ANUNCIOS_DESACTIVADOS_"
    /**
     * Prefix completed with the subscriber profile, one key per profile.
     */
    private const val KEY_CONF_ANUNCIOS_ARRANQUE = "Config_ANUNCIOS_ARRANQUE_"

    private const val KEY_URL_TRANSFORMER = "path_imgTransformer"

    private const val KEY_DFLT_CHANNEL = "default_channel"

    /**
     * Renaming this file name would orphan every value already saved on installed devices.
     */
    private const val NAME_PREFERENCE = "GR_PREF_AUTH"
    private const val EMPTY = ""
    /**
     * Zero is also the fallback getLongValue returns for a missing key.
     */
    const val DEF_TIME_INTERVAL: Long = 0


    /**
     * Regresa la url almacenada donde se valida el estatus de la app
     *
     * @param context
     * @return url de estatus
     */
    @JvmStatic
    fun getUrlEstatus(context: Context): String? {
        // Returns an empty string, not null, when nothing was saved; a null stored through the
        // setter removes the key and so also reads back as empty.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_URL_ESTATUS, EMPTY)
    }

    /**
     * Guarda la url donde se valida el estatus de la app
     *
     * @param context: contexto de la aplicacion
     * @param urlEstatus define la url especifica a donde validar el estatus de la app
     */
    @JvmStatic
    fun setUrlEstatus(
        context: Context,
        urlEstatus: String?
    ) {
        // apply() writes asynchronously, so a read in the same process sees the new value at once
        // but a crash right after may lose it on disk.
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL_ESTATUS, urlEstatus).apply()
    }

    /**
     * Regresa el ID de grupo almacenado en el archivo de preferencias
     *
     * @param context
     * @return idGrupo identificador de grupo
     */
    @JvmStatic
    fun getIdGrupo(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_GRUPO, EMPTY)
    }

    @JvmStatic
    fun setIdGrupo(
        context: Context,
        idGrupo: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_ID_GRUPO, idGrupo).apply()
    }

    /**
     * Regresa la versión del app almacenada en el archivo de preferencias
     *
     * @param context
     * @return version
     */
    @JvmStatic
    fun getAppVersion(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_APP_VERSION, EMPTY)
    }

    @JvmStatic
    fun setAppVersion(
        context: Context,
        appVersion: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_APP_VERSION, appVersion).apply()
    }

    /**
     * Regresa el nombre del APP almacenado en el archivo de preferencias
     *
     * @param context
     * @return Nombre de la aplicación
     */
    @JvmStatic
    fun getAppName(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_APP_NAME, EMPTY)
    }

    @JvmStatic
    fun setAppName(
        context: Context,
        appName: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_APP_NAME, appName).apply()
    }

    /**
     * Regresa el id de la plaza almacenado en el archivo de preferencias.
     *
     * @param context
     * @return Id de plaza
     */
    @JvmStatic
    fun getPlazaId(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_PLAZA, EMPTY)
    }

    @JvmStatic
    fun setPlazaId(
        context: Context,
        plazaId: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_ID_PLAZA, plazaId).apply()
    }

    /**
     * Regresa el id del esquema publicitario guardado para la plaza indicada.
     *
     * @param plazaid: Plaza de la cual se desea el Id del esquema.
     * @param context
     * @return Id de esquema publicitario.
     */
    @JvmStatic
    fun getEsquemaId(
        context: Context,
        plazaid: String
    ): String? {
        // The key is the prefix plus plazaid, for example plaza "5" reads "idsqueme5"; an empty
        // plazaid reads the bare prefix.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_ESQUEME + plazaid, EMPTY)
    }

    @JvmStatic
    fun setEsquemaId(
        context: Context,
        plazaId: String,
        squemeId: String?
    ) {
        // Must use the same plaza id string as getEsquemaId or the value is not found.
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_ID_ESQUEME + plazaId, squemeId).apply()
    }

    /**
     * regresa el texto con el id de dispositivo ( android_id ) almacenado en el archivo de preferencias.
     *
     * @param context
     * @return AID del dispositivo
     */
    @JvmStatic
    fun getAndroidDeviceId(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_DEVICE, EMPTY)
    }

    @JvmStatic
    fun setAndroidDeviceId(
        context: Context,
        androidDeviceId: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_ID_DEVICE, androidDeviceId).apply()
    }

    @JvmStatic
    fun getUid1(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_UID1, EMPTY)
    }

    @JvmStatic
    fun setUid1(
        context: Context,
        uid1: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_UID1, uid1).apply()
    }

    @JvmStatic
    fun getUid2(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_UID2, EMPTY)
    }

    @JvmStatic
    fun setUid2(
        context: Context,
        uid2: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_UID2, uid2).apply()
    }

    @JvmStatic
    fun getTransformerUrl(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_URL_TRANSFORMER, EMPTY)
    }

    @JvmStatic
    fun setTransformerUrl(
        context: Context,
        urlTransformer: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL_TRANSFORMER, urlTransformer).apply()
    }


    /**
     * Metodo para consumir el nombre del canal que se va a utilizar
     *
     * @param context   contexto de la aplicacion
     * @return Se obtiene un String clave del canal configurado.
     */
    @JvmStatic
    fun getDefaultChannel(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_DFLT_CHANNEL, EMPTY)
    }

    /**
     * Guarda el nombre del Channel que se va a utilizar
     *
     * @param context
     * @param channel
     */
    @JvmStatic
    fun setDefaultChannel(
        context: Context,
        channel: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_DFLT_CHANNEL, channel).apply()
    }

    /**
     * Regresa el valor guardado que indica si se cargan los anuncios CX
     *
     * @param context
     * @return valor guardado, vacío si no existe
     */
    @JvmStatic
    fun getLoadCXAds(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_LOAD_CX_ADS, EMPTY)
    }

    /**
     * Guarda el valor que indica si se cargan los anuncios CX
     *
     * @param context
     * @param loadCXads -- valor a guardar
     */
    @JvmStatic
    fun setLoadCXAds(
        context: Context,
        loadCXads: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOAD_CX_ADS, loadCXads).apply()
    }

    /**
     * Regresa la configuración de anuncios desactivados para el perfil de suscriptor, "0" si no existe
     * @param context contexto de la aplicacion
     * @param prefilSuscriptor perfil del suscriptor que completa el key
     * @return Se obtiene la configuracion de los anuncios a tipo String
     */
    @JvmStatic
    fun getConfig_ANUNCIOS_DESACTIVADOS(
        context: Context,
        prefilSuscriptor: String
    ): String? {
        // Defaults to "0" instead of empty when the profile has no saved setting.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_CONF_ANUNCIOS_DESACTIVADOS + prefilSuscriptor, "0")
    }

    /**
     * Guarda la configruación para determinar los anuncios desactivados
     *
     * @param context   contexto de la aplicacion
     * @param prefilSuscriptor perfil del suscriptor que completa el key
     * @param value     valor de la configuracion de dicho key
     */
    @JvmStatic
    fun setConfig_ANUNCIOS_DESACTIVADOS(
        context: Context,
        prefilSuscriptor: String,
        value: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_CONF_ANUNCIOS_DESACTIVADOS + prefilSuscriptor, value).apply()
    }

    /**
     * Regresa la configuración de anuncios de arranque para el perfil de suscriptor, "0" si no existe
     * @param context contexto de la aplicacion
     * @param prefilSuscriptor perfil del suscriptor que completa el key
     * @return Se obtiene la configuracion de anuncios de arranque
     */
    @JvmStatic
    fun getConfig_ANUNCIOS_ARRANQUE(
        context: Context,
        prefilSuscriptor: String
    ): String? {
        // Defaults to "0" instead of empty when the profile has no saved setting.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_CONF_ANUNCIOS_ARRANQUE + prefilSuscriptor, "0")
    }

    /**
     * Guarda la configruación para determinar los anuncios de arranque
     *
     * @param context   contexto de la aplicacion
     * @param prefilSuscriptor perfil del suscriptor que completa el key
     * @param value     valor de la configuracion de dicho key
     */
    @JvmStatic
    fun setConfig_ANUNCIOS_ARRANQUE(
        context: Context,
        prefilSuscriptor: String,
        value: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(KEY_CONF_ANUNCIOS_ARRANQUE + prefilSuscriptor, value).apply()
    }

    /**
     * Obtiene una propiedad del App sobrecargada del perfil
     *
     * @param context contexto de la aplicacion
     * @param keyName nombre de key
     * @return Obtiene un valor de la configuracion a traves de su clave
     */
    @JvmStatic
    fun getProfileData(
        context: Context,
        keyName: String?
    ): String? {
        // keyName shares the file with the fixed keys above, so a name like "uid1" reads the same
        // entry as getUid1.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(keyName, EMPTY)
    }

    /**
     * Guarda una propiedad del App sobrecargada en el perfil
     *
     * @param context contexto de la aplicacion
     * @param keyName nombre de key
     * @param value   valor de string se setea el valor a la clave para obtener en futuro valor que se requiere.
     */
    @JvmStatic
    fun setProfileData(
        context: Context,
        keyName: String?,
        value: String?
    ) {
        // Unlike the other setters this uses commit(), which blocks until the value is on disk;
        // avoid calling it on the main thread in loops.
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(keyName, value).commit()
    }

    /**
     * Guarda un valor de tipo Long, en el archivo de preferencias
     *
     * @param ctx     contexto que desea guardar el valor.
     * @param keyName nombre clave del valor a guardar
     * @param value   valor que se desea guardar.
     */
    @JvmStatic
    fun setLongValue(
        ctx: Context,
        keyName: String?,
        value: Long
    ) {
        ctx.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putLong(keyName, value).apply()
    }

    /**
     * Regresa un valor de tipo Long asociado a una clave que fue previamente guardado a través del metodo setLongValue
     *
     * @param ctx Contexto donde se quiere obtener el valor guardado
     * @param keyName Nombre clave del valor que se quiere obtener
     * @return valor de tipo Long asociado a la clave dada.
     */
    @JvmStatic
    fun getLongValue(
        ctx: Context,
        keyName: String?
    ): Long {
        // Reading a key stored with another type through getLong throws ClassCastException instead
        // of returning the default.
        return ctx.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getLong(keyName, 0)
    }

    @JvmStatic
    fun setPropertiesCx(
        context: Context,
        keyName: String?,
        value: String?
    ) {
        // Writes into the same file as the profile and fixed keys, so a colliding keyName
        // overwrites them.
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(keyName, value).apply()
    }

    @JvmStatic
    fun getPropertiesCx(
        context: Context,
        keyName: String?
    ): String? {
        // Empty string when the key is absent.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(keyName, EMPTY)
    }

    @JvmStatic
    fun setIntProperty(
        context: Context,
        keyName: String?,
        value: Int
    ) {
        // A key first written here must be read back with getIntProperty; getLongValue on it
        // throws ClassCastException.
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putInt(keyName, value).apply()
    }

    @JvmStatic
    fun getIntProperty(
        context: Context,
        keyName: String?
    ): Int {
        // Zero is returned both for a missing key and for a stored zero, so callers cannot tell
        // them apart.
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getInt(keyName, 0)
    }
}
