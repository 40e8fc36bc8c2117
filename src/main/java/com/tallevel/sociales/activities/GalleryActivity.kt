/*
 * Full-screen photo gallery screen reached through three open overloads. These pass either article
 * and product ids, an article with its embedded gallery, or a gallery with a position and display
 * flags. onCreate reads intent extras, then saved state, then merges an article's prime photos
 * into the gallery before showing a GalleryPagerFragment; it does this only on first creation,
 * since the fragment manager restores fragments afterwards. loadGrid swaps in a
 * GalleryGridFragment on the back stack, so back returns to the pager. Position and flags survive
 * recreation through onSaveInstanceState, and getCloseBehavior builds a CloseBehavior whose status
 * depends on the gallery's libre flags.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.sociales.R
import com.tallevel.sociales.fragments.GalleryGridFragment
import com.tallevel.sociales.fragments.GalleryPagerFragment
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.utils.Utils

import kotlin.jvm.JvmStatic

class GalleryActivity : ParentActivity() {

    /**
     * Gallery shown by the pager; takeExtras may rebuild it to include an article's prime photos.
     */
    private var galeria: ArticuloGaleria? = null
    private var articuloBase: ArticuloBase? = null
    private var rotateImage = false
    private var fromArticle = 0
    private var isPrime: Boolean = false

    private var idArt: String? = null
    private var idProd: String? = null
    private var idEI: String? = null

    /**
     * Position handed to the grid fragment and written to saved state; it is 0 when no extra or
     * saved value carries it.
     */
    var currentItem = 0

    private var scrollGrid = false
    private var showThumbnails = false
    /**
     * Starts as true, but after recreation it takes the saved value, which onSaveInstanceState
     * always writes.
     */
    private var showInfo = true

    private var ocListener: View.OnClickListener? = null

    fun updatePageText(pageText: String?) {
        findViewById<TextView>(R.id.txt_gallery_page).text = pageText
    }

    /**
     * Shows the grid only if it is not already in the main frame, so repeated calls do not stack
     * duplicate grids on the back stack.
     */
    fun loadGrid() {
        val fragment: Fragment? =
            supportFragmentManager.findFragmentById(R.id.gallery_main_frame)

        if (fragment !is GalleryGridFragment) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // Source precedence: an idEI wins, then an article and product id pair (both must be
            // non-empty), otherwise the in-memory gallery is passed.
            if (!Utils.isNullorEmpty(idEI)) {
                fragmentTransaction.replace(
                    R.id.gallery_main_frame,
                    GalleryGridFragment.getInstance(idEI, currentItem),
                    GalleryGridFragment.TAG
                )
            } else if (!Utils.isNullorEmpty(idArt) && !Utils.isNullorEmpty(idProd)) {
                fragmentTransaction.replace(
                    R.id.gallery_main_frame,
                    GalleryGridFragment.getInstance(idArt, idProd, currentItem),
                    GalleryGridFragment.TAG
                )
            } else {
                fragmentTransaction.replace(
                    R.id.gallery_main_frame,
                    GalleryGridFragment.getInstance(galeria, currentItem),
                    GalleryGridFragment.TAG
                )
            }
            // The back-stack entry lets back navigation return from the grid to the fragment shown
            // before it.
            fragmentTransaction.addToBackStack(GalleryGridFragment.TAG)
            fragmentTransaction.commit()
        }
    }

    /**
     * Forwards to the info button's click handler; it does nothing if that view is absent from the
     * layout.
     */
    fun onPhotoDetailClick(v: View?) {
        findViewById<View>(R.id.btn_info_gallery)?.performClick()
    }

    private fun loadFragment(f: Fragment, tag: String, addToBackstack: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.gallery_main_frame, f, tag)
        if (addToBackstack) fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.commit()
    }

    /**
     * Rebuilds galeria when an article came in the extras: the article's prime items that are Foto
     * come first, followed by the gallery's own photos. Example: prime holds 2 Foto and 1 other
     * item and the gallery has 3 photos, giving 5 photos with the 2 prime ones first. With no
     * gallery extra, a new ArticuloGaleria holds only the prime photos. Without an article,
     * galeria stays as read.
     */
    private fun takeExtras() {
        intent.extras?.let {
            currentItem = it.getInt(KEY_POSITION)
            galeria = it.getSerializable(KEY_GALERIA) as ArticuloGaleria?
            articuloBase = it.getSerializable(KEY_ARTICULO_BASE_GA) as ArticuloBase?

            articuloBase?.let {
                val lstFotos = mutableListOf<Foto>()
                (articuloBase as Articulo).prime?.let {
                    if (!Utils.isNullorEmptyList(it)) lstFotos.addAll(it.filterIsInstance<Foto>())
                }

                galeria?.let {
                    lstFotos.addAll(it.fotos)
                    galeria?.fotos = lstFotos
                } ?: run {
                    galeria = ArticuloGaleria()
                    galeria?.fotos = lstFotos
                }
            }
        }
    }

    /**
     * Intent extras are read first and saved state second, so for rotateImage and isPrime a
     * recreated activity keeps the saved values rather than the launch values.
     */
    private fun initAttributes(savedInstanceState: Bundle?) {
        intent.extras?.let {
            rotateImage = it.getBoolean(KEY_ROTATE_IMAGE, false)
            idArt = it.getString(KEY_ID_ARTICULO)
            idProd = it.getString(KEY_ID_PRODUCTO)
            fromArticle = it.getInt(KEY_FROM_ARTICLE)
            idEI = it.getString(KEY_ID_EI)
            isPrime = it.getBoolean(KEY_IS_PRIME, false)
        }

        // Absent keys read as false or 0; onSaveInstanceState writes every one of them, so a
        // recreated activity gets its own values back.
        savedInstanceState?.let {
            currentItem = it.getInt(KEY_POSITION)
            scrollGrid = it.getBoolean(SCROLLTOPOS)
            showThumbnails = it.getBoolean(KEY_SHOW_THUMBNAILS)
            showInfo = it.getBoolean(KEY_SHOW_INFO)
            rotateImage = it.getBoolean(KEY_ROTATE_IMAGE)
            isPrime = it.getBoolean(KEY_IS_PRIME)
        }

        takeExtras()
    }

    /**
     * Must run before onCreate attaches ocListener to the back view; otherwise a null listener is
     * installed.
     */
    private fun setupListeners() {
        ocListener = View.OnClickListener {
            this@GalleryActivity.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        initAttributes(savedInstanceState)
        setupListeners()

        // On recreation the fragment manager restores the pager itself, so the pager is only added
        // here the first time.
        if (savedInstanceState == null) {
            // An article takes precedence over a plain gallery; when neither was passed, as with
            // the id-only open overload, no fragment is added here.
            if (articuloBase != null) {
                // Not put on the back stack, since the pager is the base content of the frame.
                loadFragment(
                    GalleryPagerFragment.getInstance(articuloBase, galeria, rotateImage),
                    GalleryPagerFragment.TAG,
                    false
                )
            } else if (galeria != null) {
                loadFragment(
                    GalleryPagerFragment.getInstance(galeria, rotateImage, isPrime),
                    GalleryPagerFragment.TAG,
                    false
                )
            }
        }

        findViewById<View>(R.id.detail_btn_back).setOnClickListener(ocListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SCROLLTOPOS, scrollGrid)
        outState.putBoolean(KEY_SHOW_THUMBNAILS, showThumbnails)
        outState.putBoolean(KEY_SHOW_INFO, showInfo)
        outState.putInt(KEY_POSITION, currentItem)
        outState.putBoolean(KEY_ROTATE_IMAGE, rotateImage)
        outState.putBoolean(KEY_IS_PRIME, isPrime)
        super.onSaveInstanceState(outState)
    }

    /**
     * Always returns a behavior built with 1; without a gallery it is returned with no content
     * experience set.
     */
    override fun getCloseBehavior(): CloseBehavior {
        val closeBehavior = CloseBehavior.build(1)

        galeria?.let {
            // Because && binds tighter than ||, the status is true if the user is registered and
            // the gallery is free for registered users, or if the gallery is free, or if
            // CierreApp.statusNavegacion is "1". Example: an unregistered user with a non-free
            // gallery still gets true when statusNavegacion is "1".
            var status =
                CloseBehavior.isRegistered(this) && it.isLibreReg() || it.isLibre() || CierreApp.statusNavegacion == "1"
            closeBehavior
                .contentExperience(
                    status,
                    "" + it.tipo,
                    "" + it.id,
                    null
                ).notifyActivity("GalleryActivity", it.id.toString())
        }

        return closeBehavior
    }

    companion object {
        const val TAG = "GalleryActivity"

        const val KEY_ID_ARTICULO: String = "idArticulo"
        const val KEY_ID_PRODUCTO: String = "idProducto"
        const val KEY_FROM_ARTICLE: String = "fromArticle"
        const val KEY_ID_EI: String = "idEI"

        const val KEY_GALERIA: String = "keyGaleria"
        const val KEY_ARTICULO_BASE_GA: String = "key_articulo_base_GA"

        const val SCROLLTOPOS: String = "scrollToPos"
        const val KEY_SHOW_THUMBNAILS: String = "showThumbnails"
        const val KEY_SHOW_INFO: String = "showInfo"
        const val KEY_POSITION: String = "position"
        const val KEY_ROTATE_IMAGE: String = "rotateImage"
        const val KEY_IS_PRIME: String = "is_prime"

        /**
         * Id-based launch; a null context makes it a no-op. Rotation is forced off and no gallery
         * or article is passed, so onCreate adds no pager for it.
         */
        fun open(ctx: Context?, idArticulo: String?, idProducto: String?, fromArticle: Int, position: Int) {
            ctx?.startActivity(
                Intent(ctx, GalleryActivity::class.java)
                    .putExtra(KEY_ID_ARTICULO, idArticulo)
                    .putExtra(KEY_ID_PRODUCTO, idProducto)
                    .putExtra(KEY_POSITION, position)
                    .putExtra(KEY_ROTATE_IMAGE, false)
                    .putExtra(KEY_FROM_ARTICLE, fromArticle)
            )
        }

        fun open(ctx: Context, articuloBase: ArticuloBase) {
            // If the article's extras hold several ArticuloGaleria items, the loop keeps the last
            // one; if there are none, the gallery extra stays null.
            var galeria: ArticuloGaleria? = null
            articuloBase.extras?.lstExtras?.let {
                if (!Utils.isNullorEmptyList(it))
                    it.forEach {data ->
                        if (data is ArticuloGaleria) galeria = data
                    }
            }
            // No position extra is set, so currentItem starts at 0.
            ctx.startActivity(Intent(ctx, GalleryActivity::class.java)
                .putExtra(KEY_ARTICULO_BASE_GA, articuloBase)
                .putExtra(KEY_GALERIA, galeria)
            )
        }

        /**
         * Exposed as a static method for Java callers.
         */
        @JvmStatic
        fun open(
            ctx: Context, galeria: ArticuloGaleria?,
            position: Int, rotateImage: Boolean,
            isPrime: Boolean
        ) {
            ctx.startActivity(
                Intent(ctx, GalleryActivity::class.java)
                    .putExtra(KEY_GALERIA, galeria)
                    .putExtra(KEY_POSITION, position)
                    .putExtra(KEY_ROTATE_IMAGE, rotateImage)
                    .putExtra(KEY_IS_PRIME, isPrime)
            )
        }

    }
}
