package com.tallevel.grdroid.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.tallevel.grdroid.objects.Indexable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

/**
 * Esta clase provee ayuda en la selección del tamaño y orientación correcto para el anuncio.
 */
class AdConfig : Indexable(), Serializable {
    /** Posición constante en el feed (legacy).  */
    var posicion: String? = null
    /**
     * Only legacy ads need this; shouldShowAd shows a non-Nexus ad only when it is set.
     */
    var url: String? = null

    /** Duración de la pauta en el móvil en segundos (legacy).  */
    var tiempo = 0

    /** Caducidad de la pauta en el móvil en segundos (legacy).  */
    var caducidad = 0

    /** Indica el efecto animado que se utiliza al cerrar el anuncio.  */
    var animacion = 0

    /** Determina el tipo de anuncio.
     * @see .TYPE_LEGACY
     *
     * @see .TYPE_NEXUS
     */
    var adType = 0

    /** Determina si utiliza la segmentación PSegmentation (legacy). Los valores para esta propiedad
     * son:
     *
     *  * 0=Deshabilitado.
     *  * 1=Habilitado.
     *
     *
     * @see .PSEGMENTATION_ENABLED
     */
    var pSegmentation = 0

    /** Indica si se puede cerrar la pauta (legacy).  */
    var isCerrable = false

    /** Indica si debe de mostrar siempre la pauta para cada noticia (legacy).  */
    var isSiempreVisible = false

    /** Arreglo de índeces para aumentar el `topPadding`. Si existe más de una
     * pauta en el mismo slot a diferente profundidad, se aumenta el padding por cada una.  */
    var arrTopPadding: IntArray? = null

    /** Arreglo de la altura fija del área de la publicidad (legacy). Si existe más de una
     * pauta en el mismo slot a diferente profundidad, se tiene una configuración distinta por cada una.  */
    var arrContainerHeight: IntArray? = null

    /** Arreglo con el id del slot, por orientación/tipo de dispositivo.
     *
     *
     * [ANDROID_COMPACT, ANDROID_REGULAR, ANDROID_BIG]
     */
    var arrNexusIndex: Array<String?>? = arrayOfNulls<String>(3)

    /** Arreglo de placements por orientación/tipo de dispositivo. Contiene la información
     * de tamaño del slot.
     *
     *
     * [INDEX_COMPACT, INDEX_REGULAR, INDEX_BIG]
     *
     * @see .getIndexSize
     */
    var arrPlacements: Array<Placement?>? = arrayOfNulls<Placement>(3)

    /** Propiedad para bloquear el menú (legacy) mientras el usuario se encuentra navegando
     * en el browser.  */
    var adBrowseOut = 0

    /** Utilizado para validar si el anuncio aun es útil después de cerrarse (legacy).  */
    var timestamp: Long = 0

    /** Indica si se usa un retraso aleatorio al cargar el anuncio (legacy).  */
    var useRandomDelay = false

    /** Para determinar si se tiene que ejecutar el proceso de cargado un anuncio
     * por cada elemento en el feed.  */
    var adShowAlways = false

    /** Determina si abre el anuncio en el browser externo o interno.  */
    @get:JvmName("isOpenExBrowser")
    var openExBrowser = false

    /** Indica si se respeta el ancho completo.  */
    var isUseAllWidth = false

    /**
     * Requires a first placement and a posicion; the placements at indexes 1 and 2 may still be
     * null.
     */
    fun hasPlacements(): Boolean =
            null != arrPlacements && arrPlacements!!.isNotEmpty() && null != arrPlacements!![0] && !Utilities.isNullorEmpty(posicion)

    fun setCerrable(cerrable: Int) {
        isCerrable = 1 == cerrable
    }

    fun setCerrable(cerrable: String?) {
        // Anything other than "1", including null, leaves the ad not closable.
        isCerrable = "1".equals(cerrable, ignoreCase = true)
    }

    fun setSiempreVisible(siempreVisible: Int) {
        isSiempreVisible = 1 == siempreVisible
    }

    fun setSiempreVisible(siempreVisible: String) {
        isSiempreVisible = "1" == siempreVisible
    }

    fun setArrTopPadding(arrTopPadding: Array<String?>?) {
        if (null != arrTopPadding) {
            this.arrTopPadding = IntArray(arrTopPadding.size)
            var i = 0
            val length = arrTopPadding.size
            while (i < length) {
                // Entries that are null or not numbers become 0, and the array keeps the same
                // length as the input.
                this.arrTopPadding!![i] = Utilities.coarseInt(arrTopPadding[i], 0)
                ++i
            }
        }
    }

    fun setOpenExBrowser(openExBrowser: String) {
        this.openExBrowser = "1" == openExBrowser
    }


    /**
     * Obtiene el placement de la configuración general dependiendo del contexto.
     *
     * @param c Contexto actual.
     * @return Placement para la configuración general, o null si no hay contexto.
     */
    fun getPlacement(c: Context?): Placement? {
        // With no context there is no screen to measure, so there is no placement.
        if (null != c) {
            val isLandscape = Screen.isLandscape(c)
            val isTablet = Screen.isTablet(c)
            val isMultiWindow = Screen.isMultiwindowSmall(c)
            return getPlacement(isLandscape, isTablet, isMultiWindow)
        }
        return null
    }
    ///////// 1.- Configuración del slot basándonos en el índice /////////////////////////

    /**
     * Obtiene la configuración del slot a partir del índice (de [.getIndexSize]-
     *
     * @param isLandscape True si la orientación es horizontal.
     * @param isTablet    True si es tablet.
     * @param isMultiwindowSmall  True si la zona de pantalla es muy pequeña.
     * @return Configuración del slot a partir de un índice.
     */
    private fun getPlacement(isLandscape: Boolean, isTablet: Boolean, isMultiwindowSmall: Boolean): Placement? {
        val arrPlacement = arrPlacements
        if (null != arrPlacement && arrPlacement.isNotEmpty()) {
            var index = getIndexSize(isLandscape, isTablet, isMultiwindowSmall)
            // Arrays shorter than three entries fall back to their last entry, so a one-element
            // array serves every screen size.
            if (index >= arrPlacement.size) index = arrPlacement.size - 1
            return arrPlacement[index]
        }
        return null
    }

    fun shouldShowAd(placement: Placement?, isNexus: Boolean): Boolean {
        var showAd = false
        // Legacy ads only need a url; Nexus ads need a placement with valid data. The type comes
        // from the caller, not from adType.
        if (!isNexus && !Utilities.isNullorEmpty(url) || isNexus && null != placement && placement.hasValidData()) {
            // The ad shows at once when it can't be closed, was never closed (timestamp 0) or has
            // no expiry (caducidad 0).
            var flagTiempo = !isCerrable || 0L == timestamp || 0 == caducidad
            val currentTime = System.currentTimeMillis()
            if (!flagTiempo) {
                // Only a closable ad with both a close timestamp and an expiry is limited; it
                // shows again once the clock is earlier than the timestamp or more than caducidad
                // seconds have passed, e.g. caducidad 60 needs a gap over 60000 ms.
                flagTiempo = currentTime < timestamp || currentTime - timestamp > caducidad * 1000
            }
            showAd = flagTiempo
        }
        return showAd
    } ///////// 2.- Configuración/altura del contenedor (Legacy)

    private fun getAdContainerHeight(densidad: Float, isLandscape: Boolean, isTablet: Boolean, isMultiwindowSmall: Boolean): Int {
        val arr = arrContainerHeight
        if (null != arr && arr.isNotEmpty()) {
            var index = getIndexSize(isLandscape, isTablet, isMultiwindowSmall)
            // Same clamp as getPlacement; the configured height is in dp and the density turns it
            // into pixels, e.g. 50 at density 2.0 gives 100.
            if (index >= arr.size) index = arr.size - 1
            return (arr[index] * densidad).toInt()
        }
        return 0
    }

    fun getAdContainerHeight(c: Context?): Int {
        if (null != c) {
            return getAdContainerHeight(Screen.getDensidad(c),
                    Screen.isLandscape(c), Screen.isTablet(c), Screen.isMultiwindowSmall(c))
        }
        // A null context gives height 0, the same as having no configured heights.
        return 0
    }

    /**
     * Obtiene el índice del arreglo resultante (de [.getPlacement] -
     * [.getAdContainerHeight]).
     *
     * @param isLandscape True si la orientación es horizontal.
     * @param isTablet    True si es tablet.
     * @param isMultiwindowSmall  True si la zona de pantalla es muy pequeña.
     * @return Índice para la configuración de la pauta dentro del arreglo de utilizado
     * en [.getPlacement] y [.getAdContainerHeight].
     */
    private fun getIndexSize(isLandscape: Boolean, isTablet: Boolean, isMultiwindowSmall: Boolean): Int {
        // Small multi-window always wins; otherwise tablet landscape is BIG, tablet portrait and
        // phone landscape are REGULAR, and phone portrait is COMPACT.
        return if (isMultiwindowSmall) INDEX_COMPACT else {
            if (isLandscape) {
                if (isTablet) INDEX_BIG else INDEX_REGULAR
            } else {
                if (isTablet) INDEX_REGULAR else INDEX_COMPACT
            }
        }
    }

    companion object {
        /** Determina que se tiene que usar la segmentación PSegmentation (legacy).
         * @see .pSegmentation
         */
        const val PSEGMENTATION_ENABLED = 1

        /** Valor que define al tipo como Legacy.  */
        const val TYPE_LEGACY = 0

        /** Valor que define al tipo como Nexus.  */
        const val TYPE_NEXUS = 1

        /** Constantes para obtener el placement_id para la de placement.
         * @see .getIndexSize
         * @see .getPlacement
         */
        const val INDEX_COMPACT = 0
        const val INDEX_REGULAR = 1
        const val INDEX_BIG = 2
        @JvmStatic
        fun attachIndicator(debug: Boolean, adType: Int, parent: ViewGroup) {
            // Indicador del tipo de anuncio en la parte inferior del layout, sólo cuando el debug está activado
            if (debug && parent is RelativeLayout) {
                val textView = TextView(parent.getContext())
                val params = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                textView.layoutParams = params
                textView.gravity = Gravity.CENTER
                textView.text = "AdType: " + if (adType == TYPE_NEXUS) "Nexus" else "Legacy"
                textView.setTextColor(Color.parseColor("#FFFFFF"))
                // The background colour tells Nexus and legacy ads apart; the leading A0 byte
                // makes it partly transparent.
                textView.setBackgroundColor(Color.parseColor(if (adType == TYPE_NEXUS) "#A0FF8F00" else "#A000838F"))
                parent.addView(textView)
            }
        }

        @JvmStatic
        fun attachAdIndicator(adType: Int, parent: ViewGroup, margins: Int) {
            // Non-RelativeLayout parents get no label; the left margin lines the label up with the
            // ad content.
            if (parent is RelativeLayout) {
                val textView = TextView(parent.getContext())
                val params = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                params.setMargins(margins, 0, 0, 0)
                textView.layoutParams = params
                textView.gravity = Gravity.CENTER
                textView.text = "Publicidad"
                textView.setTextColor(Color.parseColor("#FFFFFF"))
                textView.setBackgroundColor(Color.parseColor(if (adType == TYPE_NEXUS) "#A0FF8F00" else "#A000838F"))
                parent.addView(textView)
            }
        }
    }
}
