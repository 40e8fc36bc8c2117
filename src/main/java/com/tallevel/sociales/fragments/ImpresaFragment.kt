/*
 * Shows a print edition screen with three parts: a top horizontal strip of page thumbnails for the
 * group's first section, a bottom strip of the group's sections, and an ad slot. onAttach caches
 * the screen metrics, and onCreateView uses them to size the strips, so onAttach must run first.
 * initViewTop downloads the section JSON into the shared `seccion` object, and its callback builds
 * the top strip later. buildRielBottom and downloadAdvertisement then run at once. `s` holds the
 * section that is passed to ImpresaPaginaActivity when a page thumbnail is tapped.
 */
package com.tallevel.sociales.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.imagenes.ImageDownloader
import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.ImpresaPaginaActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.adapters.ImpresaAdapter
import com.tallevel.sociales.adapters.PageThumbnailAdapter
import com.tallevel.sociales.database.DataBaseManager
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.GrupoImpresa
import com.tallevel.sociales.objects.ImpresaArticulo
import com.tallevel.sociales.objects.PaginaImpresa
import com.tallevel.sociales.objects.SeccionImpresa
import com.tallevel.sociales.parser.SeccionImpresaParser
import com.tallevel.sociales.utils.Utils

class ImpresaFragment : Fragment() {
    private var mPaginas: List<PaginaImpresa>? = null
    private var advertisement: Advertisement? = null
    private var g: GrupoImpresa? = null
    /**
     * Created empty in onCreateView and handed to SeccionImpresaParser, which fills it; the
     * download callback and fillArticles then read its pages.
     */
    private var seccion: SeccionImpresa? = null

    private var isTablet = false
    private var isLandscape = false
    private var sw = 0
    private var sh = 0
    /**
     * Fraction of the smaller screen side used as the top thumbnail size: 0.46 on tablets, 0.44 on
     * phones, set in onCreateView before initViewTop runs.
     */
    private var mPercentSizeItemTop = 0.0
    private var data: MutableList<Foto?>? = null
    /**
     * The group's first section, or a new empty SeccionImpresa when the group has none; it also
     * receives the downloaded pages.
     */
    private var s: SeccionImpresa? = null

    private fun initViewTop() {
        s = if (!Utilities.isNullorEmptyList(g?.secciones)) g?.secciones?.get(0) else SeccionImpresa()

        val urlBase: String? = Utils.getDataManager(requireContext()).getConfig("url_impresa")
        // The URL is the configured base, then the section's fechaPub, a slash, its directorio,
        // and ".gz".
        val url = urlBase + s!!.fechaPub + "/" + s!!.directorio + ".gz"
        val idei: String = s!!.id!!

        // The download is asynchronous; the callback judges the result by whether the parser left
        // pages in `seccion`, not by the `success` flag.
        Net.downloadJSON(url, null, SeccionImpresaParser(seccion), object : DownloadListener {
            override fun onXMLReady(success: Boolean) {
                if (seccion != null) {
                    if (!Utilities.isNullorEmptyList(seccion?.paginas)) {
                        mPaginas = seccion!!.paginas
                        // The pages are copied into `s` so the page activity opened from the
                        // thumbnail click receives them.
                        s!!.paginas = seccion!!.paginas
                        // Persists the pages under the section id.
                        Utils.getDataManager(activity).savePaginasImpresa(idei, mPaginas)

                        // Uses the fragment's current view, which stays null until onCreateView
                        // returns and after the view is destroyed; buildRielTop then returns
                        // without building. Pages are passed as Foto items in a new list.
                        buildRielTop(view, ArrayList(mPaginas!!), idei)
                    } else {
                        // The error toast is only shown while the activity is still alive.
                        if (Utilities.isActivityAlive(activity)) {
                            Toast.makeText(activity, "No se logró descargar la edición.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            override fun onImagesReady() {
            }
        })
    }

    /**
     * Builds nothing if the view or the activity is gone, since the callback may arrive after the
     * fragment left the screen.
     */
    private fun buildRielTop(v: View?, fotos: List<Foto>, idSeccionEI: String) {
        if (v == null) return
        val rcy: RecyclerView = v.findViewById(R.id.Impresa_rcy_thumbs)
        val act: FragmentActivity? = this.getActivity()

        if (act == null) return

        val size: Int = Math.min(sh, sw)
        // Example: sw=1080, sh=1920 on a phone gives round(1080 * 0.44) = 475 px per thumbnail.
        val dimenItem = Math.round(size * mPercentSizeItemTop).toInt()
        // The layout must already declare a LinearLayoutManager on this RecyclerView, otherwise
        // the cast or the !! fails.
        val lm: LinearLayoutManager? = rcy.layoutManager as LinearLayoutManager?

        lm!!.setOrientation(LinearLayoutManager.HORIZONTAL)

        val data = cloneToThumbnailGallery(fotos, dimenItem)
        val adapter = PageThumbnailAdapter(act.layoutInflater, data, dimenItem, idSeccionEI)

        // Tapping a thumbnail opens the page viewer at that position, using MainActivity.instance
        // as the context rather than this fragment's activity.
        adapter.setPhotoAdapterListener { posicion ->
            val context: Context = MainActivity.instance
            Log.i(TAG, "posicion onClick = " + posicion)
            ImpresaPaginaActivity.open(context, s, posicion, idSeccionEI)
        }

        rcy.adapter = adapter

        // Downloads the clones' thumbnails into the adapter, which is refreshed after every 4
        // images.
        val downloader = ImageDownloader(act, data.toTypedArray<Thumbnail>(), adapter)
        downloader.setNotifyInterval(4) // Muestra de 4 en 4
        downloader.start()
    }

    /**
     * Fills the lower strip with the group's sections; `ancho` is the item size computed in
     * onCreateView, and the sections themselves serve as the Thumbnail items to download.
     */
    private fun buildRielBottom(inflater: LayoutInflater, v: View, ancho: Int) {
        val rcy: RecyclerView = v.findViewById(R.id.Impresa_rcy_ediciones)
        val lm: LinearLayoutManager? = rcy.layoutManager as LinearLayoutManager?

        lm!!.setOrientation(LinearLayoutManager.HORIZONTAL)

        val adapter = ImpresaAdapter(inflater, ancho, g!!)

        rcy.adapter = adapter

        val downloader = ImageDownloader(activity, g!!.secciones!!.toTypedArray<Thumbnail>(), adapter)
        downloader.setNotifyInterval(4) // Muestra de 4 en 4
        downloader.start()
    }

    /**
     * Copies each Foto so the source pages keep their URLs. thumbnailBytes starts null, so the
     * downloader fetches every image. imageUrl is preferred and thumbnailUrl is the fallback when
     * it is empty. URLs already containing "imagetransformer" are kept as they are. Every other
     * URL is rewritten to the strip size; for dimension 475, dimenWrapper is (475 *
     * 0.92503536).toInt() = 439, so 439 and 475 are passed.
     */
    private fun cloneToThumbnailGallery(src: List<Foto>, dimension: Int): MutableList<Foto> {
        val data = ArrayList<Foto>()
        val dimenWrapper = (dimension * 0.92503536f).toInt()

        for (foto in src) {
            val fotoClone = Foto()
            fotoClone.pie = foto.pie
            fotoClone.tipowss = foto.tipowss
            fotoClone.setImgVertical(if (foto.isImgVertical) 1 else 0)
            fotoClone.it = foto.it
            fotoClone.thumbnailBytes = null
            fotoClone.imageUrl = foto.imageUrl
            fotoClone.thumbnailUrl = foto.thumbnailUrl

            var url: String = if (Utilities.isNullorEmpty(fotoClone.imageUrl)) fotoClone.thumbnailUrl!! else (fotoClone.imageUrl ?: "")

            if (!url.contains("imagetransformer")) {
                url = Utils.getTransformedURL(url, dimenWrapper, dimension)
            }
            // The chosen URL replaces thumbnailUrl, which is the field the downloader uses.
            fotoClone.thumbnailUrl = url
            data.add(fotoClone)
        }
        return data
    }

    /**
     * For every page in `seccion`, replaces its articles with those of the page that has the same
     * numPag in the given list; `seccion.paginas` must be non-null.
     */
    fun fillArticles(paginaImpresa: List<PaginaImpresa>) {
        for (pag in seccion!!.paginas!!) {
            pag.articulos = getArticles(paginaImpresa, pag.numPag)
        }
    }

    /**
     * Returns the articles of the first page whose numPag matches, or an empty list if no page
     * matches.
     */
    fun getArticles(paginas: List<PaginaImpresa>, numPag: Int): List<ImpresaArticulo> {
        var articulos: List<ImpresaArticulo> = ArrayList<ImpresaArticulo>()
        for (pag in paginas) {
            if (numPag == pag.numPag) {
                articulos = pag.articulos!!
                break
            }
        }
        return articulos
    }

    /**
     * Caches the screen type, orientation and size before the view exists; onCreateView sizes
     * every strip from these values.
     */
    override fun onAttach(context: Context) {
        isTablet = Screen.isTablet(context)
        isLandscape = Screen.isLandscape(context)
        sw = Screen.getWidth(context)
        sh = Screen.getHeight(context)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val arguments: Bundle? = this.getArguments()
        val rootView: View = inflater.inflate(R.layout.fragment_impresa, container, false)
        // With no arguments the group key is an empty string.
        val group: String? = if (arguments != null) arguments.getString(KEY_GROUP) else ""

        g = Utils.getGruposImpresa(group!!, Utils.getGrupoImpresa().idGrupo, requireActivity())
        seccion = SeccionImpresa()

        // In portrait h is the width and w is the height. Example, portrait phone 1080x1920:
        // h=1080, w=1920, dimenItemBottom = (1080 / 2.8).toInt() = 385, the top strip gets (1920 *
        // 0.4) = 768 px, and the footer gets 192 px.
        val h = (if (isLandscape) sh else sw)
        val w = (if (isLandscape) sw else sh)

        val dimenItemBottom: Int
        if (isTablet) {
            mPercentSizeItemTop = 0.46
            dimenItemBottom = (h / CANT_IMG_VISIBLES_RIEL_TABLET_PORT).toInt()
        } else {
            mPercentSizeItemTop = 0.44
            dimenItemBottom = (h / CANT_IMG_VISIBLES_RIEL_CELULAR).toInt()
        }

        // Adds 16 dp of padding to the bottom item size; at density 3 this is 385 + 48 = 433 px.
        val dimenBottom: Int = (dimenItemBottom + 16 * Utils.getDensity(inflater.getContext())).toInt()
        val dimenTop = (w * PROPORTION_SIZE_TOP).toInt()
        val dimenFinal = (w * PROPORTION_SIZE_FOOTER).toInt()

        rootView.findViewById<View?>(R.id.Impresa_rly_TopRiel).getLayoutParams().height = dimenTop
        rootView.findViewById<View?>(R.id.Impresa_rly_BottomRiel).getLayoutParams().height = dimenBottom
        rootView.findViewById<View?>(R.id.Impresa_rly_BottomRielFinal).getLayoutParams().height = dimenFinal

        // initViewTop only starts the download; the top strip appears after the callback, once
        // this method has returned the view.
        initViewTop()
        buildRielBottom(inflater, rootView, dimenItemBottom)

        downloadAdvertisement(rootView)
        return rootView
    }

    /*
   * Descarga el anuncio para la sección, si se carga bien lo asigna a las vistas correspondientes.
   */
    private fun downloadAdvertisement(v: View?) {

        // Verifica si se debe o no mostrar el anuncio, acorde al tipo de perfil de suscriptor
        if (!Utils.showAdsByUserProfile(activity, 2)) {
            // Ads are skipped entirely for this subscriber profile.
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }

        if (v == null) return
        val c: Context = v.getContext()
        val densidad: Float = Screen.getDensidad(c)
        val dataManager: DataBaseManager = Utils.getDataManager(requireContext())

        // adType 1 selects the Nexus ad; any other type uses the legacy HTML advertisement.
        val adc: AdConfig = dataManager.getAdConfig("impresaportada")
        val isNexus = adc.adType == 1
        val mostrarAd = adc.shouldShowAd(adc.getPlacement(c), isNexus)

        if (!mostrarAd) return

        // Cerrar anuncio
        val closeListener = View.OnClickListener { v ->
            val vv: View? = view
            // Uses the fragment's current view, so a click after the view is destroyed does
            // nothing.
            if (vv != null) {
                vv.findViewById<View>(R.id.Impresa_rly_ad).setVisibility(View.GONE)
                val llContenedor: ViewGroup = vv.findViewById<View>(R.id.Impresa_rly_ad) as ViewGroup
                llContenedor.removeAllViews()
                // Records when the ad was closed under the same "impresaportada" key that supplies
                // this ad's configuration.
                Utils.getDataManager(v.getContext()).saveAdConfigTimestamp("impresaportada", System.currentTimeMillis())
            }
        }

        val llContenedor: ViewGroup = v.findViewById<View>(R.id.Impresa_rly_ad) as ViewGroup

        if (isNexus) {
            // Nexus
            if (adc.hasPlacements()) {
                // Establecemos si se abre el link en el navegador
                val openBrowser = dataManager.getConfig("ad_open_browser")
                // Sets from configuration whether ad links open in the external browser.
                adc.setOpenExBrowser(openBrowser)
                val adNexus = AdvertisementNexus.getInstance(c, adc)

                adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdFailed() {
                        Log.e("AdvertisementNexus", "Impresa onAdFailed")
                    }

                    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                    }
                })

                val width = Screen.getWidth(c)
                // The container height is taken from the ad's height for the full screen width.
                llContenedor.getLayoutParams().height = adNexus.getAdHeight(width)

                // Destroys any Nexus ad already in the container before it is cleared and
                // replaced.
                AdvertisementNexus.destroyNexus(llContenedor)
                llContenedor.removeAllViews()
                llContenedor.addView(adNexus)
            }
        } else {
            // Legacy
            llContenedor.removeAllViews()

            // Screen size converted to dp for the ad URL parameters, e.g. 1080 px at density 3
            // gives 360.
            var widthParam = ((Screen.getWidth(c)) / densidad).toInt()
            var heightParam = ((Screen.getHeight(c)) / densidad).toInt()

            // Ajustamos el url con parametros
            var urlAdParam = Utils.processAdUrl(v.getContext(), adc.url, widthParam, heightParam, null, null)
            val igOpt = Utils.getDataManager(v.getContext()).getConfig("ignore_domains")

            val adListener = object : ADListener {
                override fun refreshView(advert: BaseAdvertisement) {
                    // Reads the `advertisement` field, so a refresh that arrives before
                    // getInstance's result is stored, or after the view is gone, is ignored.
                    val vv: View? = view

                    if (vv == null || advertisement == null)
                        return

                    val layout: RelativeLayout = vv.findViewById(R.id.Impresa_rly_ad)
                    layout.removeAllViews()
                    layout.addView(advertisement)

                    // inicializar variables con dimensiones del anuncio
                    var newWidth = (advert.getHtmlWidth() * densidad).toInt()
                    var newHeight = (advert.getHtmlHeight() * densidad).toInt()

                    // The ad reports its HTML size in dp; multiplying by the density gives pixels
                    // for the container and the ad.
                    layout.layoutParams.width = newWidth
                    // Always-visible ads keep the fixed container height set below; the others
                    // grow from height 0 to wrap the loaded ad.
                    if (!adc.isSiempreVisible) {
                        layout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                    advertisement!!.setDimens(newWidth, newHeight)

                    // CENTRAR la vista del anuncio implementado
                    val myLayoutParams = (advertisement!!.getView().layoutParams as RelativeLayout.LayoutParams)
                    // Centres the ad inside the RelativeLayout container.
                    myLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

                    // Se actualiza la vista
                    layout.requestLayout()
                }

                override fun onADSuccess(advert: BaseAdvertisement) {
                }
            }

            // Inicializamos Advertisement
            advertisement = Advertisement.getInstance(c, urlAdParam, adc, adListener, igOpt, false)

            // Asignamos el listener para cerrar el anuncio.
            advertisement!!.setCloseListener(closeListener)
            // Non-persistent ads start with a height of 0, so nothing shows until refreshView
            // switches the height to WRAP_CONTENT.
            llContenedor.layoutParams.height = if (adc.isSiempreVisible) adc.getAdContainerHeight(c) else 0
        }
    }

    /**
     * The Nexus ad is destroyed while the view can still be found, before super tears the view
     * down.
     */
    override fun onDestroyView() {
        // Se destruye el nexus ad.
        val v: View? = this.getView()
        if (v != null) {
            val llContenedor = v.findViewById<View>(R.id.Impresa_rly_ad) as ViewGroup
            AdvertisementNexus.destroyNexus(llContenedor)
        }

        super.onDestroyView()
    }

    companion object {
        private val TAG: String = ImpresaFragment::class.java.getSimpleName()
        const val PAGINA: String = "Página "
        /**
         * Argument key whose string value selects the group shown in this fragment.
         */
        const val KEY_GROUP: String = "IMPRESA_GROUP"

        private val PROPORTION_SIZE_TOP: Double = 0.4
        private val PROPORTION_SIZE_BOTTOM: Double = 0.4

        private val PROPORTION_SIZE_BOTTOM_TABLET: Double = 0.3

        private val PROPORTION_SIZE_FOOTER: Double = 0.1

        /**
         * Number of bottom-strip items meant to fit across the screen: h is divided by 3.8 on
         * tablets and by 2.8 on phones.
         */
        private val CANT_IMG_VISIBLES_RIEL_TABLET_PORT: Double = 3.8
        private val CANT_IMG_VISIBLES_RIEL_CELULAR: Double = 2.8
    }
}
