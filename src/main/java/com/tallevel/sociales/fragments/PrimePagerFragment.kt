/*
 * Displays one media element on a carousel page, sized from the dimensions given to newInstance,
 * and reports taps on the image or the play icon with the page's position. onCreate reads every
 * value from the arguments bundle, so the page rebuilds identically after recreation. onCreateView
 * computes the image box, loads the image into it, and shows the icon only for videos. Taps are
 * forwarded to the ipListener of the enclosing DetailFragment, which is looked up at tap time.
 */
package com.tallevel.sociales.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.objects.VideoLight

/**
 * Una página del carrusel de portada (prime) de la nota. Muestra la imagen del elemento (foto o
 * portada del video) y, para los videos, el icono de reproducir. Los toques se reportan al
 * [PrimePagerAdapter.ImagePagerListener][com.tallevel.sociales.adapters.PrimePagerAdapter.ImagePagerListener]
 * del [DetailFragment] que contiene al carrusel.
 */
class PrimePagerFragment : Fragment() {

    private var element: MediaElement? = null
    private var position = 0
    private var isLandscape = false
    private var iconSize = 0
    private var iconPadding = 0
    private var imgWidth = 0
    private var imgHeight = 0
    private var maxWidth = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            element = it.getSerializable(KEY_ELEMENT) as MediaElement?
            position = it.getInt(KEY_POSITION)
            isLandscape = it.getBoolean(KEY_LANDSCAPE)
            iconSize = it.getInt(KEY_ICON_SIZE)
            iconPadding = it.getInt(KEY_ICON_PADDING)
            imgWidth = it.getInt(KEY_IMG_WIDTH)
            imgHeight = it.getInt(KEY_IMG_HEIGHT)
            maxWidth = it.getInt(KEY_MAX_WIDTH)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_prime_pager, container, false)
        val img = v.findViewById<ImageView>(R.id.prime_img)
        val icon = v.findViewById<ImageView>(R.id.prime_icon_play)

        // With no element, the bare layout is returned without an image, sizes or click handlers.
        val e = element ?: return v

        // Las fotos verticales se muestran completas a lo alto; las horizontales llenan el ancho
        // de la página sin pasar de maxWidth.
        var width = if (maxWidth in 1 until imgWidth && !isLandscape) maxWidth else imgWidth
        if (e.isImgVertical) {
            // For vertical images the width follows the height: an 800-pixel-high box is 600 wide.
            // With no height, the width computed above stays.
            width = if (imgHeight > 0) (imgHeight * VERTICAL_RATIO).toInt() else width
            img.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Non-positive sizes fall back to MATCH_PARENT, and the box is centred on the page.
        img.layoutParams = FrameLayout.LayoutParams(
            if (width > 0) width else ViewGroup.LayoutParams.MATCH_PARENT,
            if (imgHeight > 0) imgHeight else ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { gravity = android.view.Gravity.CENTER }

        // Non-positive sizes are passed to the loader as 0.
        Utilities.loadImage(img, e.imageUrl, e.it, if (width > 0) width else 0, if (imgHeight > 0) imgHeight else 0, !e.isImgVertical)

        // Taps report this page's position, not the element itself.
        img.setOnClickListener { listener()?.onImageClick(position) }

        if (e is VideoLight) {
            icon.visibility = View.VISIBLE
            // A zero iconSize keeps the size from the layout, while the padding is applied
            // whatever its value.
            if (iconSize > 0) {
                icon.layoutParams.width = iconSize
                icon.layoutParams.height = iconSize
            }
            icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            icon.setOnClickListener { listener()?.onIconClick(position) }
        } else {
            icon.visibility = View.GONE
        }
        return v
    }

    /**
     * Resolved on every tap, so the page holds no reference to the listener. Outside a
     * DetailFragment, or with no ipListener, taps are ignored.
     */
    private fun listener() = (parentFragment as? DetailFragment)?.ipListener

    companion object {
        private const val KEY_ELEMENT = "PPF.element"
        private const val KEY_POSITION = "PPF.position"
        private const val KEY_LANDSCAPE = "PPF.landscape"
        private const val KEY_ICON_SIZE = "PPF.iconSize"
        private const val KEY_ICON_PADDING = "PPF.iconPadding"
        private const val KEY_IMG_WIDTH = "PPF.imgWidth"
        private const val KEY_IMG_HEIGHT = "PPF.imgHeight"
        private const val KEY_MAX_WIDTH = "PPF.maxWidth"

        /** Proporción ancho/alto con que se muestra una foto vertical. */
        private const val VERTICAL_RATIO = 0.75

        /**
         * The page's whole configuration lives in its arguments, so nothing else needs to be
         * restored.
         */
        fun newInstance(
            element: MediaElement,
            position: Int,
            isLandscape: Boolean,
            iconSize: Int,
            iconPadding: Int,
            imgWidth: Int,
            imgHeight: Int,
            maxWidth: Int
        ): Fragment {
            val f = PrimePagerFragment()
            f.arguments = Bundle().apply {
                putSerializable(KEY_ELEMENT, element)
                putInt(KEY_POSITION, position)
                putBoolean(KEY_LANDSCAPE, isLandscape)
                putInt(KEY_ICON_SIZE, iconSize)
                putInt(KEY_ICON_PADDING, iconPadding)
                putInt(KEY_IMG_WIDTH, imgWidth)
                putInt(KEY_IMG_HEIGHT, imgHeight)
                putInt(KEY_MAX_WIDTH, maxWidth)
            }
            return f
        }
    }
}
