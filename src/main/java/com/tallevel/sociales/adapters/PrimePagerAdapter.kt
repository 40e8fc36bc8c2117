/*
 * Provides ViewPager2 pages, one PrimePagerFragment for each media element. Each fragment gets its
 * element, its position and layout sizes. Those sizes are computed once, when the adapter is
 * built, from dp values and from the screen size.
 */
package com.tallevel.sociales.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.sociales.fragments.PrimePagerFragment
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.utils.Utils

class PrimePagerAdapter(
    fragment: Fragment,
    private val ctx: Context?,
    private val lstPrime: List<MediaElement>?,
    imageWidth: Int,
    imageHeight: Int
) : FragmentStateAdapter(fragment) {

    interface ImagePagerListener {
        fun onIconClick(position: Int)
        fun onImageClick(position: Int)
    }

    companion object {
        private const val ICON_SIZE_DP = 48
        private const val ICON_PADDING_DP = 10
    }

    /**
     * A null list gives zero pages, so createFragment dereferences the list only when it exists.
     */
    override fun getItemCount(): Int = lstPrime?.size ?: 0

    /**
     * FragmentStateAdapter calls this when a page is needed. The fields declared below are set
     * during construction, so they are ready by then.
     */
    override fun createFragment(position: Int): Fragment {
        return PrimePagerFragment.newInstance(
            lstPrime!![position],
            position,
            isLandscape,
            iconSize,
            iconPadding,
            imgWidth,
            imgHeight,
            maxWidth
        )
    }

    /**
     * The 48dp icon size and the 10dp padding are converted to pixels for the context's display.
     */
    private val iconSize = Utils.dpToPx(ctx, ICON_SIZE_DP.toDouble())
    private val iconPadding = Utils.dpToPx(ctx, ICON_PADDING_DP.toDouble())
    private var isLandscape = false
    private val imgWidth = imageWidth
    private val imgHeight = imageHeight
    /**
     * This is the shorter screen side. For example, 1080 by 2340 gives 1080.
     */
    private val maxWidth = Math.min(Screen.getWidth(ctx!!), Screen.getHeight(ctx))

}
