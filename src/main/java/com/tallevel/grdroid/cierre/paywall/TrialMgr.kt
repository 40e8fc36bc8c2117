package com.tallevel.grdroid.cierre.paywall

import android.content.Context

import androidx.annotation.IntDef

import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrialMgr private constructor() {
    companion object {
        const val TAG = "TrialMgr"
        private const val SEPARATOR = ","
        private const val SP_TRIAL = "sp_trial"
        private const val EXP_ID = "expId"
        private const val _TIMESTAMP = "_timestamp"
        internal var sMapTrialCache: MutableMap<String?, Array<String>> = HashMap()
        const val ACTION_REQUEST = 1
        const val ACTION_CHECK = 2


        /**
         * 86,400,000 ms, one day. period is counted in days.
         */
        private const val DAY_MS = (60 * 60 * 24 * 1000).toLong()

        private var sTrialMgr: TrialMgr? = null

        fun get(): TrialMgr? {
            if (sTrialMgr == null) {
                sTrialMgr = TrialMgr()
            }
            return sTrialMgr
        }

        /**
         * Relación de valores enteros y la respuesta de TrialMgr
         */
        const val TRIAL_STATUS_NONE = 0

        const val TRIAL_STATUS_OK = 1
        const val TRIAL_STATUS_UNDEFINED = -1

        /**
         * Matches whole comma-separated ids, so "4" does not match inside "42".
         */
        private fun isIn(trialId: String, strArrTrialContentIds: String?): Boolean {
            val lstTrialContentIds =
                strArrTrialContentIds!!.split(SEPARATOR).toTypedArray()
            for (s in lstTrialContentIds) {
                if (s == trialId) return true
            }
            return false
        }

        @TrialStatus
        internal fun checkCoincidence(
            contentId: String,
            arrTrialContentIds: Array<String>?
        ): Int {
            // -1 (TRIAL_STATUS_UNDEFINED) means no list is known. 0 and 1 are TRIAL_STATUS_NONE
            // and TRIAL_STATUS_OK.
            @TrialStatus var response = -1
            if (arrTrialContentIds != null) {
                response = 0
                for (s in arrTrialContentIds) {
                    if (s == contentId) {
                        response = 1
                        break
                    }
                }
            }
            return response
        }
    }

    /**
     * Nos proporciona los ids de contenidos que ya se leyeron como gratis
     * @param ctx , acceso a SharedPreferences
     * @param contentExp , experiencia actual
     * @return Ids de los contenidos ya leidos como gratis separados por comas
     */
    private fun getTrialDataPref(ctx: Context, contentExp: ExpItem): String? {
        // Storage is per subscriber and per experience, for example expId + subscriber number +
        // "_" + experience id. The timestamp key adds "_timestamp" to the end.
        val key =
            EXP_ID + CierreApp.getCredentials(ctx).noSubscriptor + "_" + contentExp.id
        return ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE).getString(
            key,
            ""
        )
    }

    /**
     * Guarda el valor de trialData en una SP
     * @param ctx , acceso a SharedPreferences
     * @param contentExp , experiencia actual
     * @param trialData , cadena con los ids de los contenidos leidos como gratis
     */
    private fun setTrialDataPref(ctx: Context, contentExp: ExpItem, trialData: String?) {
        val sp = ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE)
        val key =
            EXP_ID + CierreApp.getCredentials(ctx).noSubscriptor + "_" + contentExp.id
        // commit() writes synchronously, so the value read back in the log line is the one just
        // stored.
        sp.edit().putString(key, trialData).commit()
        Log.v(TAG, "SET $key:${sp.getString(key, "")}")
    }

    /**
     * Nos proporciona la fecha en que se validaron los contenidos leidos como gratis
     * @param ctx , acceso a SharedPreferences
     * @param contentExp , experiencia actual
     * @return fecha de los contenidos almacenados en milisegundos
     */
    private fun getTrialTimestampPref(ctx: Context, contentExp: ExpItem): Long {
        val key =
            EXP_ID + CierreApp.getCredentials(ctx).noSubscriptor + "_" + contentExp.id + _TIMESTAMP
        return ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE).getLong(
            key,
            0
        )
    }

    /**
     * Guarda el valor de trialTimestamp en una SP
     * @param ctx , acceso a SharedPreferences
     * @param contentExp , experiencia actual
     * @param trialTimestamp long con la fecha de los contenidos guardados
     */
    private fun setTrialTimestampPref(ctx: Context, contentExp: ExpItem, trialTimestamp: Long) {
        val sp = ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE)
        val key =
            EXP_ID + CierreApp.getCredentials(ctx).noSubscriptor + "_" + contentExp.id + _TIMESTAMP
        sp.edit().putLong(key, trialTimestamp).commit()
        Log.v(TAG, "SET $key:${sp.getLong(key, 0)}")
    }

    /**
     * Método que obtiene los datos de trial y verifica si estan vigentes el periodo o numero de articulos. En caso de vencer el periodo se eliminan sus datos
     * @param ctx , acceso a SharedPreferences
     * @param contentExp , experiencia actual
     * @param trialId , identificador del contenido actual
     * @return ids separados por coma de contenidos leídos como gratis
     */
    internal fun requestTrialData(ctx: Context, contentExp: ExpItem, trialId: String?): String? {
        val trialTimestamp = getTrialTimestampPref(ctx, contentExp)
        var trialData = getTrialDataPref(ctx, contentExp)

        Log.d(TAG, "requestTrialData() expId: ${contentExp.id}, timestamp: $trialTimestamp, data: $trialData")

        val diff = System.currentTimeMillis() - trialTimestamp

        // Once more than period days have passed since the stored timestamp, both the ids and
        // the timestamp are reset. A timestamp of 0 means none is stored, so diff is the whole
        // epoch time and the reset always runs, keeping the stored data empty.
        if (diff > contentExp.period * DAY_MS) {
            Log.v(TAG, "requestTrialData() expId:${contentExp.id} clearing trial values")
            setTrialDataPref(ctx, contentExp, "")
            setTrialTimestampPref(ctx, contentExp, 0)
        } else Log.v(
            TAG,
            "requestTrialData() expId:${contentExp.id} trial data still valid, ${contentExp.period - diff / DAY_MS} remaining days"
        )
        // A null trialId (ACTION_CHECK) or a quantity of zero or less only reads the data, after
        // any expiry reset, and never adds an id.
        if (trialId != null && contentExp.quantity > 0) {
            if (!Utilities.isNullorEmpty(trialData)) {
                val trialResponseStrings = trialData!!.split(SEPARATOR).toTypedArray()
                // The limit counts stored ids, so with quantity of 3 and data "a,b,c" any new
                // id gets the list back unchanged, while an id already in that list also returns
                // here and stays trial through the cache check.
                if (trialResponseStrings.size >= contentExp.quantity) {
                    Log.w(
                        TAG,
                        "requestTrialData() [$trialId] trial limit reached (${contentExp.quantity})"
                    )
                    return trialData
                }
            }
            // The period starts at the first article added to an empty list, not at the reset, so
            // a reset followed by a long idle time does not shorten the next period.
            if ("" == trialData) {
                Log.v(TAG, "requestTrialData() trial data empty, setting timestamp")

                setTrialTimestampPref(ctx, contentExp, System.currentTimeMillis())
            }
            if (!isIn(trialId, trialData)) {
                Log.i(TAG, "requestTrialData() [$trialId] adding trial")
                // A comma goes in only between ids, so "" plus "42" gives "42", and "42" plus "7"
                // gives "42,7".
                trialData = "$trialData${if ((trialData!!.length == 0)) "" else SEPARATOR}$trialId"
                setTrialDataPref(ctx, contentExp, trialData)
            } else Log.i(TAG, "requestTrialData() [$trialId] already trial")
        }
        return trialData
    }

    @IntDef(
        TRIAL_STATUS_NONE,
        TRIAL_STATUS_OK,
        TRIAL_STATUS_UNDEFINED
    )
    @Retention(
        AnnotationRetention.SOURCE
    )
    annotation class TrialStatus

    @IntDef(
        ACTION_REQUEST,
        ACTION_CHECK
    )
    @Retention(
        AnnotationRetention.SOURCE
    )
    annotation class TrialAction

    interface TrialListener {
        fun onTrialResponseReady(
            contentId: String?,
            @TrialAction trialAction: Int,
            @TrialStatus trialResponse: Int
        )
    }

    /**
     * Método asincrono que ejecuta diversos metodos para llenar sMapTrialCache con los contenidos
     * leidos como gratis
     * @param ctx , acceso a SharedPreferences
     * @param trialId , id del contenido actual
     * @param contentExp , experiencia actual
     * @param trialListener , callback para indicarle a la lista que el indicador de trial se
     * puede pintar o si hay que esperar
     */
    private fun requestLstTrialContent(
        ctx: Context,
        trialId: String,
        contentExp: ExpItem,
        trialAction: Int,
        trialListener: TrialListener?
    ) {
        // Each call starts its own scope, so two requests for the same experience can run at the
        // same time and both read before either writes the stored list.
        CoroutineScope(Dispatchers.IO).launch {
            val lstTrialContentIds = requestTrialData(
                ctx, contentExp, if (trialAction == ACTION_REQUEST) trialId else null
            )

            val key =
                "expId" + CierreApp.getCredentials(ctx)!!.noSubscriptor + "_" + contentExp.id
            // An empty stored string splits into a one-element array holding "", so the cache
            // entry is never empty. A content id is never "" because isValidId rejects it, so that
            // entry gives TRIAL_STATUS_NONE.
            val lstIds = lstTrialContentIds!!.split(SEPARATOR).toTypedArray()
            // The key is built the same way as in isTrial, so isTrial can find this list on a
            // later call. Writes happen on an IO thread into a plain HashMap that isTrial reads
            // from the caller's thread.
            sMapTrialCache[key] = lstIds
            Log.d(TAG, "requestLstTrialContent() cache updated $key: $lstTrialContentIds")
            if (trialListener != null) {
                val trialResponse = checkCoincidence(trialId, lstIds)
                // The listener runs on the IO dispatcher thread, not the caller's thread.
                trialListener.onTrialResponseReady(trialId, trialAction, trialResponse)
            } else Log.w(TAG, "requestLstTrialContent() listener not set")
        }
    }

    /**
     * "0" is treated as no id, just like null or empty.
     */
    private fun isValidId(trialId: String?): Boolean {
        return !Utilities.isNullorEmpty(
            trialId
        ) && "0" != trialId
    }

    /**
     * Evalua si el contenido es trial basados en la cache de los contenidos leidos. En caso de no tenerlos consulta todos los contenidos leidos como trial.
     * @param ctx , acceso a SharedPreferences
     * @param contentExp , experiencia actual
     * @param trialListener , callback para indicarle a la lista que el indicador de trial se
     * puede pintar o si hay que esperar
     * @return un entero indicando el estado (aún no se sabe, es trial, no es trial)
     */
    @TrialStatus
    fun isTrial(
        ctx: Context,
        trialId: String,
        contentExp: ExpItem,
        trialListener: TrialListener?
    ): Int {

        @TrialStatus var trialResponse = -1

        if (isValidId(
                trialId
            )
        ) {
            val key = "expId" + CierreApp.getCredentials(ctx).noSubscriptor + "_" + contentExp.id
            // A missing entry means UNDEFINED is returned now, and the answer arrives later
            // through the listener with ACTION_CHECK.
            val lstIds = sMapTrialCache[key]
            if (lstIds != null) {
                trialResponse = checkCoincidence(trialId, lstIds)
                Log.d(TAG, "isTrial() [$trialId] keyName: $key, trialResponse: $trialResponse")
            } else {
                Log.v(TAG, "isTrial() [$trialId] missing cache, fetching trial data")
                requestLstTrialContent(
                    ctx, trialId, contentExp, ACTION_CHECK, trialListener
                )
            }
        } else Log.w(TAG, "isTrial() can't be determined because trialId is invalid")
        return trialResponse
    }

    /**
     * Método que revisa si el articulo actual es trial, si no es trial lo agrega a la SP.
     * @param ctx , acceso a SharedPreferences
     * @param trialId , id del contenido actual
     * @param contentExp , experiencia actual
     * @param trialListener , callback para indicarle a la lista que el indicador de trial se
     * puede pintar o si hay que esperar
     */
    fun requestTrial(
        ctx: Context?,
        trialId: String?,
        contentExp: ExpItem?,
        trialListener: TrialListener?
    ) {
        var error: String? = null
        // Checks are run in turn and the last failing one sets the message, but any failure stops
        // the request.
        if (ctx == null) error = "Context null"
        if (!isValidId(
                trialId
            )
        ) error = "ContentId invalid: $trialId"
        if (contentExp == null) error = "Experience null"

        if (error == null) {
            // A cache hit of OK skips storage. Otherwise ACTION_REQUEST reloads the data and adds
            // the id if the quota allows. When the cache is missing, isTrial has already started
            // an ACTION_CHECK load, so the listener can get two callbacks.
            val trialResponse = isTrial(ctx!!, trialId!!, contentExp!!, trialListener)
            if (trialResponse != TRIAL_STATUS_OK) {
                requestLstTrialContent(
                    ctx, trialId, contentExp,
                    ACTION_REQUEST, trialListener
                )
            } else Log.v(TAG, "requestTrial() [$trialId] already trial")
        } else Log.e(TAG, "requestTrial() [$trialId] can't request trial, error: $error")
    }
}
