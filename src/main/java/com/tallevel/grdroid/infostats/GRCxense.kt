package com.tallevel.grdroid.infostats

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cxense.cxensesdk.CredentialsProvider
import com.cxense.cxensesdk.CxenseSdk
import com.cxense.cxensesdk.LoadCallback
import com.cxense.cxensesdk.model.PageViewEvent
import com.cxense.cxensesdk.model.UserIdentity
import com.cxense.cxensesdk.model.WidgetContext
import com.cxense.cxensesdk.model.WidgetItem
import com.tallevel.grdroid.cxense.CxWidget
import com.tallevel.grdroid.cxense.CxWidgetContainer
import com.tallevel.grdroid.cxense.CxWidgetItem
import com.tallevel.grdroid.utilerias.Utilities
import java.util.Arrays
import kotlin.jvm.JvmStatic

object GRCxense {
	private const val TAG = "GRCXense"
	private const val DESCRIPTION = "description"
	private const val IMAGE = "dominantimage"
	private const val IDFP = "articleid"

	interface WidgetListener{
		fun onWidgetResponse(lstWidgets: List<CxWidget>?, tag: Any?)
	}

	/**
	 * Envia un page view a Cxense
	 * @param CX_USERNAME Nombre de usaurio para conexion
	 * @param CX_API_KEY Credenciales de usuario para Cxense
	 * @param CX_SITEGROUP_ID Identificador de sitio
	 * @param urlc URL de la nota
	 * @param reffpuser usuario reff-fpuser de infostats
	 * @param reffpapp app id reff-fpapp de infostats
	 */
	@JvmStatic
	fun sendCXenseHit(CX_USERNAME: String, CX_API_KEY: String, CX_SITEGROUP_ID: String, urlc: String?,
					  reffpuser: String?, reffpapp: String?) {
		try {
			Log.d(
				TAG, ("sendCXenseHit() urlc : " + urlc + " ,reffpuser: " + reffpuser +
						" ,reffpapp: " + reffpapp + " , CX_SITE: " + CX_SITEGROUP_ID)
			)
			// No hit is sent without a URL and an app id. reffpuser is optional and is added only
			// when present.
			if (Utilities.isNullorEmpty(urlc) || Utilities.isNullorEmpty(reffpapp)) return

			val configuration = CxenseSdk.getInstance().configuration
			// This replaces the credentials on the shared SDK configuration, so they apply to
			// every later SDK call, not just this one.
			configuration.credentialsProvider = object : CredentialsProvider {
				override val username: String
					get() = CX_USERNAME

				override val apiKey: String
					get() = CX_API_KEY
			}
			if (Utilities.isNullorEmpty(configuration.credentialsProvider.apiKey)
				|| Utilities.isNullorEmpty(configuration.credentialsProvider.username)
			) {
				Log.e(
					TAG,
					"sendCXenseHit() No se han proporcionado credenciales, autenticaci\u00f3n incorrecta."
				)
				return
			}

			val builder = PageViewEvent.Builder(CX_SITEGROUP_ID)
			Log.i(
				TAG, "sendCXenseHit() \"sendPageViewEvent\" url: "
						+ urlc + " ,ref-fpuser: " + reffpuser + " ,ref-fpapp: " + reffpapp +
						" , CX_SITE: " + CX_SITEGROUP_ID
			)

			// The non-null assertions here are covered by the empty check above.
			builder.setLocation(urlc!!).setEventId("sendPageViewEvent")
			builder.addCustomParameter("ref-fpapp", reffpapp!!)
			if (!Utilities.isNullorEmpty(reffpuser))
				builder.addExternalUserId("ref", reffpuser!!)

			CxenseSdk.getInstance().pushEvents(builder.build())

			// Each page view also reports a click on the same URL.
			trackClick(urlc)
		} catch (e: Exception) {
			// Any failure is only logged, never rethrown to the caller.
			Log.e(TAG, "sendCXenseHit() " + e.message)
		}
	}

	/**
	 * Consulta segmentos Cxense
	 * @param ctx Contexto
	 * @param id ID del usuario
	 * @param siteGroupId Identifiador de sitio
	 */
	fun getSegments(ctx: Context, id: String, siteGroupId: String,
		CX_USERNAME: String, CX_API_KEY: String) {
		val mainHandler = Handler(Looper.getMainLooper())
		// The request is posted to the main looper, so this method returns before it runs.
		// Failures are only logged and the caller gets no result.
		mainHandler.post {
			try {
				val configuration = CxenseSdk.getInstance().configuration
				configuration.credentialsProvider = object : CredentialsProvider {
					override val username: String
						get() = CX_USERNAME

					override val apiKey: String
						get() = CX_API_KEY
				}
				if (Utilities.isNullorEmpty(configuration.credentialsProvider.apiKey)
					|| Utilities.isNullorEmpty(configuration.credentialsProvider.username)
				) {
					Log.e(
						TAG,
						"\u2022 getSegments() No se han proporcionado credenciales, autenticaci\u00f3n incorrecta."
					)
					return@post
				}

				val sdk = CxenseSdk.getInstance()
				Log.i(TAG, "\u2022 getSegments() cxenseSdk: " + sdk.userId)
				val users: MutableList<UserIdentity> = ArrayList()
				// The user is looked up under the "ref" identity type, the same type sendCXenseHit
				// uses for its external user id.
				users.add(UserIdentity(id, "ref"))

				sdk.getUserSegmentIds(
					users,
					Arrays.asList(siteGroupId),
					object : LoadCallback<List<String>> {
						override fun onSuccess(data: List<String>?) {
							// A null result is not stored, so previously saved segments stay in
							// place.
							saveCXenseSegments(ctx, data)
						}

						override fun onError(t: Throwable) {
							Log.e(TAG, "getSegments() " + t.message)
						}
					})
			} catch (unpe: NullPointerException) {
				Log.e(TAG, "NullPointerException getSegments() " + unpe.message)
			} catch (e: Exception) {
				Log.e(TAG, "Exception getSegments() " + e.message)
			}
		}
	}

	/**
	 * Almacena segmentos de Cxense
	 * @param ctx Contexto
	 * @param segmentsCXense Lista de segmentos
	 */
	fun saveCXenseSegments(ctx: Context, segmentsCXense: List<String>?) {
		try {
			if (segmentsCXense == null) {
				Log.e(TAG, "saveCXenseSegments() No existen segmentos definidos.")
				return
			}
			Log.i(TAG, "saveCXenseSegments() Guarda " + segmentsCXense.size + " segmentos.")
			// The preferences file is named by TAG and read back by retrieveCXenseSegments.
			val sharedPreferences = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
			// Converting to a set drops duplicates and order, and the new set replaces the whole
			// stored set.
			val segmentsCXenseSet: MutableSet<String> = HashSet(segmentsCXense)
			sharedPreferences.edit()
				.putStringSet("segments", segmentsCXenseSet)
				.apply()
		} catch (e: Exception) {
			Log.i(TAG, "* saveCXenseSegments() Error " + e.message)
		}
	}

	/**
	 * Consulta segmentos almacenados en Sharedpreferences
	 * @param ctx Contexto
	 * @return Cadena de segmentos
	 */
	fun retrieveCXenseSegments(ctx: Context): String {
		Log.i(TAG, "retrieveCXenseSegments() obtiene segmentos almacenados.")
		val stringSet = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
			.getStringSet("segments", null)

		// This returns "" when nothing is stored. The separator differs by API level: ["a","b"]
		// joins as "a, b" on API 26 and later, and as "a,b" before.
		var segmentos = (if (stringSet != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				java.lang.String.join(", ", stringSet)
			else {
				val sb = StringBuilder()
				for (s in stringSet) {
					if (sb.isNotEmpty()) {
						sb.append(",")
							.append(s)

						continue
					}
					sb.append(s)
				}
				sb.toString()
			}
		} else ""
				)

		return segmentos
	}

	/**
	 * Peticion de widget de Cxense
	 * @param context Contexto
	 * @param widgetId Identificador del widget
	 * @param canonicalUrl URL de la nota
	 * @param wListener WidgetListener para obtener la respuesta de la peticion
	 * @param tag Tag opcional para mantenimiento del objeto
	 */
	@JvmStatic
	fun getWidget(context: Context, widgetId: String?, canonicalUrl: String?,
				  wListener: WidgetListener?, tag: Any?) {
		if (Utilities.isNullorEmpty(widgetId)) {
			Log.e(TAG, "getWidget() widgetId null or empty.")
			return
		}
		// A null canonicalUrl is passed to the builder as is.
		val widgetContext = WidgetContext.Builder(canonicalUrl).build()
		val sdk = CxenseSdk.getInstance()
		sdk.loadWidgetRecommendations(widgetId!!, widgetContext,
			object : LoadCallback<List<WidgetItem?>> {
				override fun onSuccess(widgetItems: List<WidgetItem?>?) {
					Log.i(TAG, "loadWidgetRecommendations onSuccess() items: "
							+ widgetItems?.size + " ")
					val lstWidgets: MutableList<CxWidget> = ArrayList()
					if (widgetItems != null) {
						for (item in widgetItems) {
							// A null item throws inside the callback, and none of the collected
							// items reach the listener.
							lstWidgets.add(CxWidgetItem(context, item!!))
						}
					}

					if (wListener != null) {
						Log.i(TAG, "loadWidgetRecommendations onSuccess() wListener != null ")
						wListener.onWidgetResponse(lstWidgets, tag)
					} else {
						Log.i(TAG, "loadWidgetRecommendations onSuccess() wListener == null ")
					}
				}

				override fun onError(throwable: Throwable) {
					// On error the listener receives null, while a success with no items gives an
					// empty list.
					wListener?.onWidgetResponse(null, tag)
					Log.e(TAG, "loadWidgetRecommendations onError() " + throwable.message)
				}
			})
	}

	/**
	 * Peticion de widget de Cxense
	 * @param context Contexto
	 * @param cxContainer Contenedor con los datos de la peticion
	 * @param wListener WidgetListener para obtener la respuesta de la peticion
	 */
	@JvmStatic
	fun getWidget(context: Context, cxContainer: CxWidgetContainer,
				  wListener: WidgetListener?) {
		// This overload always passes a null tag.
		getWidget(
			context, cxContainer.widgetId, cxContainer.cannonicalUrl,
			wListener, null
		)
	}

	/** Reporta un click a Cxense */
	private fun trackClick(clickUrl: String?) {
		// Null or empty URLs are skipped with a warning and no request is made.
		if (Utilities.isNullorEmpty(clickUrl)) {
			Log.w(TAG, "trackClick() not defined!")
			return
		}
		val sdk = CxenseSdk.getInstance()
		sdk.trackClick(clickUrl!!, object : LoadCallback<Void> {
			override fun onSuccess(aVoid: Void?) {
				Log.i(TAG, "trackClick($clickUrl) successful!")
			}

			override fun onError(throwable: Throwable?) {
				if (throwable != null) {
					Log.e(TAG, "trackClick() error:" + throwable.message)
				}
			}
		})
	}
}
