/*
 * Shows a list of strings as a focusable popup next to an anchor view. The popup goes above or
 * below the anchor, whichever side has more screen room. The constructor inflates menu_widget
 * through setContentView, which keeps the root in v so the list can be found in it. It then fills
 * that list through ListaSimpleAdapter. show records the anchor's screen bounds in mRect and lets
 * onMeasureAndLayout measure the content to set mPopupY. Only then does it display the popup at
 * that vertical offset.
 */
package com.tallevel.grdroid.customwebview

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow

import com.tallevel.grdroid.R
import com.tallevel.grdroid.utilerias.Screen

class MenuWidget(private val mContext: Context,
                 datosLista: Array<String>) : PopupWindow(mContext) {

    private val mScreenWidth: Int = Screen.getWidth(mContext)
    private val mScreenHeight: Int = Screen.getHeight(mContext)
    private val mLocation = IntArray(2)
    private val mRect = Rect()
    /**
     * Vertical screen offset used by show; onMeasureAndLayout recomputes it on every call.
     */
    private var mPopupY = 0
    val lista: ListView?
    
    private var v: View? = null

    init {
        this.isFocusable = true
        this.isTouchable = true
        this.isOutsideTouchable = true
        this.width = WindowManager.LayoutParams.WRAP_CONTENT
        this.height = WindowManager.LayoutParams.WRAP_CONTENT

        // This must run before lista is read, because it fills v; while v is null, lista stays
        // null.
        setContentView(R.layout.menu_widget)
        lista = v?.findViewById(R.id.menu_lista)

        val params = FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        // With more than MAX_VALUES entries, for example six, the list gets a fixed height instead
        // of wrapping its rows.
        if (datosLista.size > MAX_VALUES) {
            params.height = this.mScreenWidth / 2
        }
        val adapter = ListaSimpleAdapter(mContext, datosLista)

        params.width = mContext.resources.getDimension(R.dimen.ei_ancho_lista_secciones).toInt()
        lista?.layoutParams = params
        lista?.adapter = adapter
    }

    fun setContentView(layoutId: Int) {
        v = LayoutInflater.from(mContext).inflate(layoutId, null)
        contentView = v
    }

    fun show(anchor: View) {
        // Throws when no content view has been set, before any positioning work is done.
        val contentView = contentView ?: throw IllegalStateException("You need to set the content view using the setContentView method")
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        anchor.getLocationOnScreen(mLocation)
        mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.width, mLocation[1] + anchor.height)
        // This must precede showAtLocation, because it produces the mPopupY used there.
        onMeasureAndLayout(mRect, contentView)
        animationStyle = R.style.AnimationPopup
        showAtLocation(anchor, Gravity.TOP or Gravity.RIGHT, 0, mPopupY)
    }

    protected fun onMeasureAndLayout(anchorRect: Rect, contentView: View) {
        contentView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        contentView.measure(View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.EXACTLY),
                ViewGroup.LayoutParams.WRAP_CONTENT)

        val rootHeight = contentView.measuredHeight
        // Show above the anchor when there is more room above it than below
        if (anchorRect.top > mScreenHeight - anchorRect.bottom) {
            // The popup's bottom edge lines up with the anchor's top, e.g. 1500 - 300 = 1200 for a
            // 300 px tall menu.
            mPopupY = anchorRect.top - rootHeight
        } else {
            mPopupY = anchorRect.bottom
        }
    }
    
    companion object {
        private const val MAX_VALUES = 5
    }
}
