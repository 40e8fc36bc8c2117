/*
 * A dialog that asks which of two facing pages to share. The page numbers come in through the
 * arguments set by getInstance and become the button labels. One shared click listener sends a
 * left or right choice to the optional listener and then dismisses, while cancel only dismisses.
 * The click handlers are attached in onResume and removed in onPause, so the buttons respond only
 * while the dialog is resumed.
 */
package com.tallevel.sociales.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.tallevel.sociales.R

class ImpresaShareDialog : DialogFragment() {
    private var pageLeft = 0
    private var pageRight = 0
    private var acb_left: AppCompatButton? = null
    private var acb_right: AppCompatButton? = null
    private var acb_cancel: AppCompatButton? = null
    /**
     * Picks the action by the clicked view's id; any other id does nothing.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.left_photo -> {
                with(onImpresaShareDialogListener) { this?.onLeftPageSelected() }
                dismiss()
            }
            R.id.right_photo -> {
                with(onImpresaShareDialogListener) { this?.onRightPageSelected() }
                dismiss()
            }
            R.id.cancel_share -> dismiss()
        }
    }
    private var onImpresaShareDialogListener: ImpresaShareDialogListener?

    fun restoreData() {
        val bundle = arguments
        // The arguments must exist, as they do when the dialog is built with getInstance;
        // otherwise this throws.
        pageLeft = bundle!!.getInt(KEY_LEFT_PAGE)
        // This literal equals KEY_RIGHT_PAGE's value, so the two must stay matched or the right
        // page reads as 0.
        pageRight = bundle.getInt("ISD.key_right")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.dialog_impresa_share, container)
        restoreData()
        acb_left = root.findViewById(R.id.left_photo)
        acb_right = root.findViewById(R.id.right_photo)
        acb_cancel = root.findViewById(R.id.cancel_share)
        // For example, page 4 gives the label "Página 4".
        acb_left?.text = "Página $pageLeft"
        acb_right?.text = "Página $pageRight"
        return root
    }

    override fun onResume() {
        super.onResume()
        // The buttons were found in onCreateView, which runs before onResume, so they are set by
        // now.
        acb_left!!.setOnClickListener(onClickListener)
        acb_right!!.setOnClickListener(onClickListener)
        acb_cancel!!.setOnClickListener(onClickListener)
    }

    override fun onPause() {
        super.onPause()
        acb_left!!.setOnClickListener(null)
        acb_right!!.setOnClickListener(null)
        acb_cancel!!.setOnClickListener(null)
    }

    fun setImpresaShareDialogListener(listener: ImpresaShareDialogListener?) {
        onImpresaShareDialogListener = listener
    }

    interface ImpresaShareDialogListener {
        fun onLeftPageSelected()
        fun onRightPageSelected()
    }

    companion object {
        private const val KEY_LEFT_PAGE = "ISD.key_left"
        private const val KEY_RIGHT_PAGE = "ISD.key_right"

        @JvmStatic
        fun getInstance(leftPage: Int, rightPage: Int): ImpresaShareDialog {
            val fragment = ImpresaShareDialog()
            val args = Bundle()
            args.putInt(KEY_LEFT_PAGE, leftPage)
            args.putInt(KEY_RIGHT_PAGE, rightPage)
            fragment.arguments = args
            return fragment
        }
    }

    init {
        // The property is declared without an initializer, so this block gives it its starting
        // null.
        onImpresaShareDialogListener = null
    }
}
