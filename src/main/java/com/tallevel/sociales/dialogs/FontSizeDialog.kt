/*
 * A dialog fragment that lets the user pick a reading font size in dp with a seek bar, previews it
 * on sample text, and saves it only when applied. onCreateView loads the stored size from Prefs,
 * shows it, and turns it into a bar position. Each bar move turns the position back into a size
 * and redraws the preview through updateFontSize, which also records that size in
 * `currentFontSize`. Apply writes that size to Prefs and reports it to the listener; cancel only
 * closes, and the listener is released on dismiss.
 */
package com.tallevel.sociales.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.DialogFragment
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.Prefs

class FontSizeDialog : DialogFragment() {

    private var listener: OnFontChangeListener? = null
    /**
     * The size last shown in the preview, in dp; this is the value that Apply stores and reports.
     */
    private var currentFontSize = 0f
    private var sampleText: String? = null

    fun setOnFontChangeListener(listener: OnFontChangeListener?) {
        this.listener = listener
    }

    /**
     * With a null root nothing changes, not even `currentFontSize`.
     */
    private fun updateFontSize(rootView: View?, sizeInDp: Float) {
        if (rootView != null) {
            currentFontSize = sizeInDp
            val txtCurrentSize = rootView.findViewById<TextView>(R.id.txt_font_size)
            txtCurrentSize.text = "$currentFontSize dp"
            val txtExample = rootView.findViewById<TextView>(R.id.txt_example)
            // The line-count formula below gives 6 lines at 10 dp and 2 lines at 25 dp, since it
            // truncates toward zero.
            txtExample.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentFontSize)
            // Fewer sample lines as the font grows
            txtExample.maxLines = (8.67 - currentFontSize * 4.0 / 15).toInt()
        }
    }

    /**
     * The sample text is read from the fragment's arguments, and only when the passed bundle is
     * also non-null.
     */
    private fun restoreData(args: Bundle?) {
        val bundle = arguments
        if (args != null && bundle != null) {
            sampleText = bundle.getString(KEY_SAMPLE_TEXT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dialog_font_size, container)

        restoreData(arguments)

        val txtExample = root.findViewById<TextView>(R.id.txt_example)
        val ctx = requireContext()
        // In night mode, the root background and the sample text get dark-theme colors.
        if (Prefs.getNightMode(ctx)) {
            val colorBackground = resources.getColor(R.color.bkg_frag_dark)
            val colorText = resources.getColor(R.color.txt_secondary_light)
            root.setBackgroundColor(colorBackground)
            txtExample.setTextColor(colorText)
        }

        val storedFontSize = Prefs.getFontSize(inflater.context)
        updateFontSize(root, storedFontSize)

        val seekBar = root.findViewById<AppCompatSeekBar>(R.id.seekbar_font_size)
        seekBar.max = STEPS
        // The size maps to a position in 0.5 dp steps above 10; for example, a stored 12.5 gives
        // (12.5 - 10) / 0.5 = 5.
        val currentPos = ((currentFontSize - MIN_SIZE) / STEP_SIZE).toInt()
        // The change listener is attached only after this, so setting the starting position does
        // not run it.
        seekBar.progress = currentPos

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // For example, position 7 gives 10 + 7 × 0.5 = 13.5 dp.
                val value: Float = (MIN_SIZE + (progress * STEP_SIZE)).toFloat()
                // Uses the fragment's view, which is this same root once onCreateView has
                // returned.
                updateFontSize(view, value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // When the text is null or empty, the layout's own sample text stays.
        if (!Utilities.isNullorEmpty(sampleText)) {
            txtExample.text = sampleText
        }

        root.findViewById<View>(R.id.btn_cancel).setOnClickListener { dismiss() }
        root.findViewById<View>(R.id.btn_apply).setOnClickListener { v ->
            val context = v.context
            Prefs.setFontSize(context, currentFontSize)
            // The listener is optional; with none set, the size is still saved.
            listener?.OnFontChange(currentFontSize)
            dismiss()
        }

        return root
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dropping the listener here means a later Apply on this instance reports to no one.
        listener = null
        super.onDismiss(dialog)
    }

    fun interface OnFontChangeListener {
        fun OnFontChange(sizeInDp: Float)
    }

    companion object {
        @JvmField
        val TAG = "FontSizeDialog"
        const val MIN_SIZE = 10
        const val MAX_SIZE = 25
        /**
         * Thirty steps of 0.5 dp starting at MIN_SIZE end at 25, matching MAX_SIZE.
         */
        const val STEPS = 30
        const val STEP_SIZE = 0.5
        const val KEY_SAMPLE_TEXT = "sampleText"

        /**
         * The sample text travels in the arguments bundle, which onCreateView reads back.
         */
        fun getInstance(sampleText: String?): FontSizeDialog {
            val fragment = FontSizeDialog()
            val arguments = Bundle()
            arguments.putString(KEY_SAMPLE_TEXT, sampleText)
            fragment.arguments = arguments
            return fragment
        }
    }
}
