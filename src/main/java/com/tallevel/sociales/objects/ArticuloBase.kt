/*
 * Abstract serializable base for every article kind in the feed. It holds the shared fields, the
 * access flags and default hooks that return false, 0 or null or ignore their argument, which
 * subclasses override when they keep their own data. `createArticle` turns a type code into the
 * matching subclass, and `filterArticles` drops any item whose `getLayoutId` is `NO_LAYOUT`.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.log.Log

import java.io.Serializable

abstract class ArticuloBase protected constructor() : Serializable {

    open var titulo: String? = null
    open var resumen: String? = null
    open var categoria: String? = null
    open var fechaPub: String? = null

    open var tipoFormato: String? = null

    private var is3idfp: String? = null
    private var is3fechapub: String? = null
    open var tipowss: String? = null
    open var imagenUrl: String? = null
    open var totalComentarios: String? = null
    open var totalFotogalerias = 0
    open var totalVideos = 0

    /**
     * Backing field for `tipo`. Subclasses set it through `tipo` in their `init` blocks, which run
     * after this constructor. The default 0 matches no `TIPO_` constant.
     */
    protected var _tipo = 0
    private var mediaIcon = 0
    private var tipoContenido = 0

    var id: Int = 0
    var nuevo: Int = 0
    var libre: Int = 0
    var libreReg: Int = 0
    open var fechaHora: String? = null
    open var autor: String? = null
    open var grVideo: GrVideo? = null
    var it: String? = null
    var idProducto: Int = 0
    var modoFG: Int = 0
    var index: Int = 0
    var hubInfo: HubInfo? = null
    open var extras: Extras? = null

    open fun getMediaIcon(): Int = mediaIcon
    open fun is3idfp(): String? = is3idfp
    open fun set3idfp(is3idfp: String?) {
        this.is3idfp = is3idfp
    }
    open fun is3fechapub(): String? = is3fechapub
    open fun set3fechapub(is3fechapub: String?) {
        this.is3fechapub = is3fechapub
    }
    /**
     * The default hooks below store nothing, so a subclass that does not override both getter and
     * setter silently loses values such as the canonical URL.
     */
    open fun canComment() = false
    open fun getCxSiteIndex() = 0
    open fun setCxSiteIndex(cxSiteIndex: Int) {
        // sobreescribir en cada clase
    }
    abstract fun getLayoutId(): Int
    open fun getMediaIconRes() = 0
    open fun getUrlCanonica() = null as String?
    open fun setUrlCanonica(urlCanonica: String?) {
        // sobreescribir en cada clase
    }
    open fun saveToFav() = false
    open fun setImagenUrlDetalle(imagenUrlDetalle: String?) {
        // sobreescribir en cada clase
    }

    var tipo: Int
        get() = _tipo
        set(tipo) {
            _tipo = tipo
        }

    /**
     * True only when `libre` is exactly 1. The default 0 and any other value count as closed.
     */
    fun isLibre() = libre == LIBRE_OPEN

    fun isLibreReg() = libreReg == LIBREREG_OPEN

    /**
     * True for every value except 2. The default 0 and unexpected values such as 5 still allow a
     * trial request.
     */
    fun canRequestTrial() = libreReg != LIBREREG_CLOSED_WO_TRIAL

    companion object {

        const val TIPO_NOTA = 1
        const val TIPO_VIDEO = 2
        const val TIPO_GALERIA = 3
        const val TIPO_AUDIO = 4
        const val TIPO_ANUNCIO = 5
        const val TIPO_RIEL = 6
        const val TIPO_WEB = 7
        const val TIPO_OPINION = 8
        const val TIPO_HEADER = 9
        const val TIPO_RIEL_TOPCINCO = 11
        const val TIPO_RIEL_OPINION = 12
        const val TIPO_AIR = 100

        const val NO_LAYOUT = -1

        const val NO_ICON = 0

        const val LIBRE_OPEN = 1
        const val LIBRE_CLOSED = 0

        const val LIBREREG_OPEN = 1
        const val LIBREREG_CLOSED_W_TRIAL = 0
        const val LIBREREG_CLOSED_WO_TRIAL = 2

        @JvmStatic
        fun createArticle(type: Int): ArticuloBase {
            // `TIPO_OPINION` and `TIPO_RIEL_TOPCINCO` reuse another class and overwrite `tipo`
            // after its `init` has run. `TIPO_RIEL_OPINION` has no branch and falls to `else`.
            return when (type) {
                //ArticulosFT
                TIPO_NOTA -> Articulo()
                TIPO_OPINION -> Articulo().apply { tipo = TIPO_OPINION }
                TIPO_VIDEO -> ArticuloVideo()
                TIPO_GALERIA -> ArticuloGaleria()
                TIPO_AUDIO -> Audio()
                TIPO_ANUNCIO -> Anuncio()
                TIPO_RIEL -> ArticuloRiel()
                TIPO_WEB -> ArticuloWeb()
                //ArticulosCX
                TIPO_HEADER -> ArticuloHeader()
                TIPO_RIEL_TOPCINCO -> ArticuloRiel().apply { tipo = TIPO_RIEL_TOPCINCO }
                //ArticulosAIR
                TIPO_AIR -> ArticuloAir()
                else -> {
                    // An unknown code such as 42 is logged and still yields a plain `Articulo`, so
                    // callers never receive null.
                    Log.e("ArticuloBase", "createArticle() unknown type: $type")
                    Articulo()
                }
            }
        }

        fun filterArticles(lstArticles: List<ArticuloBase>): List<ArticuloBase> {
            // Returns a new list and leaves the input as it was. Headers and rails are removed,
            // and so is an `ArticuloParcial` whose attached article reports `NO_LAYOUT`.
            return lstArticles.filter { it.getLayoutId() != NO_LAYOUT }
        }
    }
}
