/*
 * Shows one or two zoomable page images, choosing a single or double layout from a view type
 * passed in the arguments. The companion getInstance factories pack URLs, position, aspect ratio,
 * view type and an optional video folio into the arguments bundle, onAttach unpacks them into
 * fields, and onCreateView inflates the layout, whose builder ends in cargarImagenMaximizar
 * loading the images through Picasso. In the double layout, moving an image resizes the two scroll
 * hosts through switchView and locks or frees parent scrolling through lockNestedScroll. A page
 * built with a non-empty folio pins its zoom and shows a play icon that downloads the video data
 * and opens it. The switch listener and request width live in the companion, so the latest factory
 * call and the first attach set them for every page.
 */
package com.tallevel.sociales.fragments

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.SwitchViewListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.ImpresaPaginaActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.MediaActivity
import com.tallevel.sociales.parser.VideoFotoTiendaParser
import com.tallevel.sociales.utils.NestedScrollableHost
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.views.ZoomImageView
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both layouts set imgIzquierda, but only the double layout sets imgDerecha, so any code reading
 * imgDerecha must check isInitialized or run only for the double view.
 */
class GalleryPageFragment : Fragment() {
    private lateinit var imgDerecha:ZoomImageView
    private lateinit var imgIzquierda:ZoomImageView

    private var ctx:Context? = null
    private var mUrlImgIzq: String? = null
    private var mUrlImgDer: String? = null
    private var posicion = 0
    /**
     * A value of zero or less means the double layout gives each image exactly half the screen
     * width.
     */
    private var aspectRatio = 0f
    private var mActivity: Activity? = null

    /**
     * Empty unless the video factory stored a folio; the play icon sends it to openVideo.
     */
    private var videoFolio = ""
    private var playVisible = false

    /**
     * Runs before onCreateView, so the fields below are filled by the time a layout is built.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        val fragArg = arguments
        if (fragArg != null) {
            mUrlImgIzq = fragArg.getString(KEY_IMG_IZQ)
            mUrlImgDer = fragArg.getString(KEY_IMG_DER)
            // Bundle getters return 0, false or null when the matching factory did not write the
            // key, so the single-image factories leave mUrlImgDer null.
            posicion = fragArg.getInt(KEY_POSICION)
            playVisible = fragArg.getBoolean(KEY_PLAY_VISIBLE, false)
            // Falls back to "" when the key is missing or a null folio was stored.
            videoFolio = fragArg.getString(KEY_VIDEO_FOLIO, "")
            aspectRatio = fragArg.getFloat(KEY_ASPECT)
        }
        mActivity = ctx as Activity?

        imgWidth = if (imgWidth == 0) max(Screen.getWidth(activity), Screen.getHeight(activity)) else imgWidth
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the layout that matches the stored view type and returns it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //Get Argumentos
        val args = arguments
        // Stays 0 without arguments, which falls through to the empty placeholder view.
        var tipoVista = 0
        if (args != null) tipoVista = args.getInt(KEY_TIPO_VISTA)

        Log.d("vp", "tipo $tipoVista en Gallery Page")
        var rootView:View? = null
        when (tipoVista) {
            KEY_IS_VIEW_DOBLE_IMG -> {
                rootView = doble(inflater, container)

                // Both image layouts carry the position as a String tag; the fallback view gets no
                // tag.
                rootView.tag = posicion.toString()
            }
            KEY_IS_VIEW_INDIVIDUAL_IMG -> {
                rootView = individual(inflater, container)

                rootView.tag = posicion.toString()
            }
            else -> {
                rootView = View(inflater.context)
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Builds the one-image layout; imgDerecha stays uninitialized, so cargarImagenMaximizar loads
     * only the left image.
     */
    private fun individual(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.image_detail_fragment, container, false)
        imgIzquierda = rootView.findViewById(R.id.PhotoDetail_tiv_main)

        imgIzquierda.tag = mUrlImgIzq
        // Inside ImpresaPaginaActivity the single image carries no click listener.
        if (rootView.context is ImpresaPaginaActivity) {
            imgIzquierda.setOnClickListener(null)
        }

        cargarImagenMaximizar(rootView, inflater.context)

        return rootView
    }

    /**
     * Loads the left image and, when the double layout created imgDerecha, the right one; the
     * context parameter is not read.
     */
    fun cargarImagenMaximizar(rootView: View, context: Context?) {
        if (!Utils.isNullorEmpty(mUrlImgIzq)) {
            // The request width is imgWidth, the larger screen side, e.g. 2340 on a 1080x2340
            // screen, so the width is the same in either orientation.
            val urlImage = Utils.getTransformedURL(rootView.context, mUrlImgIzq, null, imgWidth, 0)

            Log.v("GalleryPage", "Going to download LEFT $urlImage")
            setImagePicasso(view, imgIzquierda, urlImage)
            // Only the left image gets the play icon, since the video factory sets only a left
            // URL.
            if (playVisible) showPlayIcon(rootView, imgIzquierda)

        } else {
            // With no left URL nothing is loaded, so the top progress bar is hidden.
            rootView.findViewById<View>(R.id.ImpresaPDF_pbr_top).visibility = View.GONE
        }

        // The right image is requested only when the right page view has been inflated.
        if (::imgDerecha.isInitialized) {
            // A missing right URL, as from the single-image factories, leaves the right view
            // empty.
            if (!Utils.isNullorEmpty(mUrlImgDer)) {
                val urlImage2 = Utils.getTransformedURL(rootView.context, mUrlImgDer,  null, imgWidth, 0)
                setImagePicasso(rootView, imgDerecha, urlImage2)
            }

        }
    }

    /**
     * Builds the request URL from two config values and the folio: the articles base URL, then
     * "videolocal/", the folio, a slash and the group id.
     */
    private fun openVideo(c: Context, folio: String) {
        val video = Video()
        Net.downloadJSON(
            Utils.getDataManager(c).getConfig("url_ws_articulos") + "videolocal/" + folio + "/" + Utils.getDataManager(c)
                .getConfig("idgrupo"),
            null,
            VideoFotoTiendaParser(video),
            object : DownloadListener {
                // On failure, or when MainActivity.instance is null, nothing is opened and no
                // error is shown.
                override fun onXMLReady(success: Boolean) {
                    val ma: Activity? = MainActivity.instance
                    if (success && ma != null) {
                        MediaActivity.openVideo(ma, video as MediaVideo)
                    }
                }

                override fun onImagesReady() {}
            }
        )
    }

    /**
     * A null image is ignored; the rootView parameter is not read.
     */
    private fun setImagePicasso(rootView: View?, img: ImageView?, url: String) {
        if (img != null) {
            // The white spinner stays as the placeholder until Picasso delivers the image, and
            // noFade swaps the image in without a transition.
            val circularProgressDrawable = CircularProgressDrawable(requireContext())
            circularProgressDrawable.strokeWidth = 5f
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.setColorSchemeColors(Color.WHITE)
            circularProgressDrawable.start()

            Picasso.get().load(url).placeholder(circularProgressDrawable).noFade().into(img)
        }
    }

    /**
     * For a video page, minimum and maximum zoom are pinned to the current zoom, which disables
     * zooming so taps reach the play icon, and the icon is shown.
     */
    private fun showPlayIcon(rootView: View, img: ZoomImageView) {
        val currentZoom = img.currentZoom
        img.maxZoom = currentZoom
        img.minZoom = currentZoom

        // The icon is looked up under rootView; in a layout without it only the zoom pin applies.
        val imageViewPlay = rootView.findViewById<ImageView>(R.id.ivIconPlay)
        if (imageViewPlay != null) {
            imageViewPlay.visibility = View.VISIBLE
            // The folio is read when the icon is tapped, not when the listener is attached.
            imageViewPlay.setOnClickListener { v -> openVideo(v.context, videoFolio) }
        }
    }

    private fun setImage(
        rootView: View?,
        img: ImageView?,
        decoded: ByteArrayOutputStream,
        progressBarId: Int
    ) {
        Log.i("GalleryPage", "setImage requested for $img // for size  ${decoded.size()}")

        if (img != null) {
            if (decoded.size() > 0) {
                if (rootView != null) {
                    if (playVisible) showPlayIcon(rootView, img as ZoomImageView)
                }

                val btArray = decoded.toByteArray()
                val bitmap = BitmapFactory.decodeByteArray(btArray, 0, btArray.size)

                Log.w("GalleryPage", "Setting bitmap ${bitmap.width} X ${bitmap.height}")
                img.setImageBitmap(bitmap)

                try {
                    decoded .close()
                } catch (e: IOException) {
                    Log.i(TAG, "Ex closing baos " + e.message)
                }
            }
        }
    }

    /**
     * Resizes the two scroll hosts for a zoom change in the double layout; a null item returns at
     * once.
     */
    fun switchView(itemChanged: View?, isZoomOut: Boolean) {
        if(itemChanged == null) return
        // Runs on the main thread after 250 ms; view?.let skips everything if the fragment's view
        // is gone by then.
        CoroutineScope(Dispatchers.Main).launch {
            delay(250)
            view?.let { fragView ->
                // fails if either image has not been inflated yet
                imgIzquierda
                imgDerecha
                val llLeft = fragView.findViewById<View>(R.id.nestedscroll_left)
                val llRight = fragView.findViewById<View>(R.id.nestedscroll_right)
                // Zoomed out shows both pages side by side with equal widths.
                if (isZoomOut) {
                    llLeft.visibility = View.VISIBLE
                    llRight.visibility = View.VISIBLE
                    val mediumScreenWidth: Int = Screen.getWidth(fragView.context) / 2
                    // The width becomes half the screen times aspectRatio: on a 1080 px screen
                    // with aspectRatio 0.7, 540 minus 162 gives 378 px per side; with aspectRatio
                    // 0 each side keeps 540.
                    val imageHeightForHeightScreen: Double = if (aspectRatio > 0) mediumScreenWidth * (1 - aspectRatio).toDouble() else 0.0
                    llLeft.layoutParams.width = (mediumScreenWidth - imageHeightForHeightScreen).toInt()
                    llRight.layoutParams.width = (mediumScreenWidth - imageHeightForHeightScreen).toInt()
                    imgIzquierda.layoutParams?.width = (mediumScreenWidth - imageHeightForHeightScreen).toInt()
                    imgDerecha.layoutParams?.width = (mediumScreenWidth - imageHeightForHeightScreen).toInt()
                } else {
                    // Views are compared by equality, so the item passed in must be one of the two
                    // image fields for the left branch to be taken.
                    if (imgIzquierda == itemChanged) {
                        llRight.visibility = View.GONE
                        llLeft.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        imgIzquierda.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        llLeft.visibility = View.GONE
                        llRight.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        imgDerecha.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }
            }
        }

    }

    /**
     * Builds the two-image layout, wires zoom and click handling, sets both images to the same
     * starting width and loads them.
     */
    private fun doble(inflater: LayoutInflater, container: ViewGroup?): View {

        val v = inflater.inflate(R.layout.image_detail_fragment_doble, container, false)
        imgIzquierda = v.findViewById(R.id.PhotoDetailD_tiv_left)
        imgDerecha = v.findViewById(R.id.PhotoDetailD_tiv_right)

        // Taps on either image call the shared sListener with true.
        imgIzquierda.setOnClickListener(cListener)
        imgDerecha.setOnClickListener(cListener)

        // In ImpresaPaginaActivity, moving an image also resizes the layout and locks parent
        // scrolling through onTouchImageViewMove.
        if (v.context is ImpresaPaginaActivity) {
            imgIzquierda.setOnTouchImageViewListener(object: ZoomImageView.OnTouchImageViewListener {
                override fun onMove() {
                    onTouchImageViewMove(imgIzquierda)
                }

            })
            imgDerecha.setOnTouchImageViewListener(object: ZoomImageView.OnTouchImageViewListener {
                override fun onMove() {
                    onTouchImageViewMove(imgDerecha)
                }

            })
        }else{
            imgIzquierda.setOnClickListener(cListener)
            imgDerecha.setOnClickListener(cListener)
        }

        // On phones each half is cropped to fill its view rather than scaled to fit.
        if (!Screen.isTablet(requireContext())) {
            imgIzquierda.scaleType = ImageView.ScaleType.CENTER_CROP
            imgDerecha.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        val mediumScreenWidth: Int = Screen.getWidth(v.context) / 2
        // Same width rule as switchView's zoom-out branch, so the first layout matches the
        // zoomed-out state.
        val imageHeightForHeightScreen: Double = if (aspectRatio > 0) mediumScreenWidth * (1 - aspectRatio).toDouble() else 0.0

        (v?.findViewById(R.id.nestedscroll_right) as NestedScrollableHost?)?.let { it.lockParentIfHaveZoom = false}
        (v?.findViewById(R.id.nestedscroll_left) as NestedScrollableHost?)?.let { it.lockParentIfHaveZoom = false}

        (v?.findViewById(R.id.nestedscroll_right) as NestedScrollableHost?)?.let { it.enableParent(true)}
        (v?.findViewById(R.id.nestedscroll_left) as NestedScrollableHost?)?.let { it.enableParent(true)}

        // layoutParams may still be null before attachment, in which case the width is not set
        // here.
        imgIzquierda.layoutParams?.width = (mediumScreenWidth - imageHeightForHeightScreen).toInt()
        imgDerecha.layoutParams?.width = (mediumScreenWidth - imageHeightForHeightScreen).toInt()

        imgIzquierda.tag = mUrlImgIzq
        imgDerecha.tag = mUrlImgDer

        // The inflater's context is passed but not used by cargarImagenMaximizar.
        cargarImagenMaximizar(v, inflater.context)

        return v
    }

    /**
     * Reads the companion sListener at tap time, so it calls whichever listener the latest
     * getInstance call stored.
     */
    private val cListener = View.OnClickListener {
        sListener?.switchView(true)
    }

    private fun showProgress(v: View?, show: Boolean) {
        v?.findViewById<View>(R.id.ImpresaPDF_pbr_top)?.let { it.visibility = if (show) View.VISIBLE else View.INVISIBLE }
    }


    /**
     * A zoomed image takes the whole width with the other side hidden and parent scrolling locked;
     * an unzoomed image restores both halves and frees the parent.
     */
    private fun onTouchImageViewMove(touchImageView: ZoomImageView) {
        switchView(touchImageView, !touchImageView.isZoomed)
        lockNestedScroll(touchImageView.isZoomed)
    }

    /**
     * Sets both scroll hosts the same way: lock true sets lockParentIfHaveZoom and disables the
     * parent, false reverses both, matching the state doble starts with. Does nothing once the
     * fragment has no view.
     */
    fun lockNestedScroll(lock: Boolean) {
        (view?.findViewById(R.id.nestedscroll_right) as NestedScrollableHost?)?.lockParentIfHaveZoom = lock
        (view?.findViewById(R.id.nestedscroll_left) as NestedScrollableHost?)?.lockParentIfHaveZoom = lock

        (view?.findViewById(R.id.nestedscroll_right) as NestedScrollableHost?)?.enableParent(!lock)
        (view?.findViewById(R.id.nestedscroll_left) as NestedScrollableHost?)?.enableParent(!lock)
    }

    /**
     * Argument keys, the view type values and state shared by all instances.
     */
    companion object {
        private const val TAG = "GalleryPageFragment"

        private const val KEY_IMG_IZQ = "imagen_isquierda"
        private const val KEY_IMG_DER = "imagen_derecha"
        private const val KEY_POSICION = "posicion_imagen"
        private const val KEY_ASPECT = "aspect"

        private const val KEY_URLPDF_IZQ = "url_pdf_izq"
        private const val KEY_URLPDF_DER = "url_pdf_der"

        private const val KEY_TIPO_VISTA = "tipo_vista"

        private const val KEY_PLAY_VISIBLE = "play_visible"
        private const val KEY_VIDEO_FOLIO = "video_folio"

        /**
         * The value 4 selects the single layout in onCreateView; any value other than 4 or 5 gives
         * an empty view.
         */
        val KEY_IS_VIEW_INDIVIDUAL_IMG = 4
        val KEY_IS_VIEW_DOBLE_IMG = 5
        /**
         * Shared by every instance; each getInstance call replaces it for all pages already
         * created.
         */
        private var sListener: SwitchViewListener? = null
        /**
         * Zero until the first onAttach computes it, after which every later page reuses that
         * value.
         */
        private var imgWidth = 0

        /**
         * Two-page factory for the double layout; it stores no play flag or folio.
         */
        fun getInstance(
            imageUrlIzquierda: String?,
            imageUrlDerecha: String?,
            posicion: Int,
            aspectRatio: Float,
            tipoVista: Int,
            switchListener:SwitchViewListener?
        ): GalleryPageFragment {

            val df = GalleryPageFragment()
            val args = Bundle()

            args.putString(KEY_IMG_IZQ, imageUrlIzquierda)
            args.putString(KEY_IMG_DER, imageUrlDerecha)

            args.putString(KEY_URLPDF_IZQ, imageUrlIzquierda)
            args.putString(KEY_URLPDF_DER, imageUrlDerecha)

            args.putInt(KEY_POSICION, posicion)
            args.putFloat(KEY_ASPECT, aspectRatio)

            args.putInt(KEY_TIPO_VISTA, tipoVista)
            df.arguments = args
            sListener = switchListener
            return df
        }

        /**
         * Single-image factory without a video; KEY_IMG_DER is not written, so mUrlImgDer stays
         * null.
         */
        fun getInstance(
            s: String?,
            posicion: Int,
            aspectRatio: Float,
            tipoVista: Int,
            switchListener:SwitchViewListener?
        ): GalleryPageFragment {
            val df = GalleryPageFragment()
            val args = Bundle()

            args.putString(KEY_IMG_IZQ, s)

            args.putString(KEY_URLPDF_IZQ, s)

            args.putInt(KEY_POSICION, posicion)
            args.putFloat(KEY_ASPECT, aspectRatio)

            args.putInt(KEY_TIPO_VISTA, tipoVista)
            df.arguments = args
            sListener = switchListener
            return df
        }

        /**
         * Single-image factory that may carry a video folio.
         */
        fun getInstance(
            urlImg: String?,
            posicion: Int,
            aspectRatio: Float,
            tipoVista: Int,
            swListener: SwitchViewListener?,
            folio:String?
        ): GalleryPageFragment {
            // A null or empty folio gives a page without the play icon or pinned zoom.
            val playVisible = !Utils.isNullOrEmpty(folio)

            val df = GalleryPageFragment()
            val args = Bundle()

            args.putString(KEY_IMG_IZQ, urlImg)

            args.putString(KEY_URLPDF_IZQ, urlImg)

            args.putInt(KEY_POSICION, posicion)
            args.putFloat(KEY_ASPECT, aspectRatio)

            args.putInt(KEY_TIPO_VISTA, tipoVista)
            args.putBoolean(KEY_PLAY_VISIBLE, playVisible)
            args.putString(KEY_VIDEO_FOLIO, folio)
            df.arguments = args
            sListener = swListener
            return df
        }
    }
}
