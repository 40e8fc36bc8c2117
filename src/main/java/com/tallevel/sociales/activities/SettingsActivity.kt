/*
 * Settings screen with a toolbar, a back button and three tappable rows. Each row opens a dark
 * confirmation dialog before running a cleanup: deleting temporary files through AppStorage,
 * emptying the favorites folder through the data manager, or clearing all WebView web storage. One
 * shared click listener chooses the message and the positive action from the clicked view's id. On
 * start, a RadioButtonDialog restored under its tag is handed the radioButtonDialogListener field,
 * and other screens launch this one through the companion's open.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebStorage
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.dialogs.RadioButtonDialog
import com.tallevel.sociales.utils.Utils

class SettingsActivity : AppCompatActivity() {
    private var realizar_depuracion: View? = null
    private var vaciar_favoritos: View? = null
    private var depurar_cache: View? = null
    private var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    private var radioButtonDialogListener: RadioButtonDialog.RadioButtonDialogListener? = null
    private var onClickListener: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
        val tvTitle = findViewById<TextView>(R.id.title)
        tvTitle.text = "Configuración"
        // All three rows share this listener and branch on v.id; message doubles as a flag, so an
        // unmatched id leaves it empty and no dialog is built.
        onClickListener = View.OnClickListener { v ->

            val builder = AlertDialog.Builder(this@SettingsActivity)
            val message: String
            when (v.id) {
                R.id.realizar_depuracion -> {
                    message = resources.getString(R.string.settings_msg_eliminar_archivos)

                    builder.setMessage(message)
                    builder.setPositiveButton(getString(R.string.btn_aceptar)) { dialog, which -> AppStorage.deleteTempFiles(this@SettingsActivity, true) }
                    // The empty lambda only lets the button dismiss the dialog, which AlertDialog
                    // buttons do automatically.
                    builder.setNegativeButton(getString(R.string.btn_cancelar)) { dialog, which -> }
                }

                R.id.vaciar_favoritos -> {
                    message = resources.getString(R.string.settings_confirm_vaciar_favoritos)

                    builder.setMessage(message)
                    builder.setPositiveButton(getString(R.string.btn_aceptar)) { dialog, which ->
                        try {
                            val dataManager = Utils.getDataManager(this@SettingsActivity)
                            dataManager.deleteAllOfMyFolder()
                            Toast.makeText(this@SettingsActivity, getString(R.string.settings_toast_delete_fav_ok), Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            Log.e(TAG, "Exception Message::" + e.message)
                            Utilities.showCustomToast("Intente más tarde...", Toast.LENGTH_LONG,
                                    1, this@SettingsActivity)
                        }
                    }
                    builder.setNegativeButton(getString(R.string.btn_cancelar)) { dialog, which -> }
                }

                R.id.depuracion_cache -> {
                    message = resources.getString(R.string.settings_confirm_depurar_cache)

                    builder.setMessage(message)
                    // Clears storage that the JavaScript storage APIs keep for every WebView in
                    // the app, not just one page.
                    builder.setPositiveButton(getString(R.string.btn_aceptar)) { dialog, which -> WebStorage.getInstance().deleteAllData() }
                    builder.setNegativeButton(getString(R.string.btn_cancelar)) { dialog, which -> }
                }

                else -> message=""
            }
            // Only the else branch leaves message empty, so a click from any other view shows
            // nothing.
            if ("" != message) {
                val alertDialog = builder.create()
                val backgroundColor = resources.getColor(R.color.bkg_frag_dark)
                // The window is non-null once create() has run, and the background is set before
                // show so the dialog appears already dark.
                alertDialog.window!!.decorView.setBackgroundColor(backgroundColor)
                alertDialog.show()
            }
        }
        realizar_depuracion = findViewById(R.id.realizar_depuracion)
        // The null checks let a layout leave out any of the three rows without crashing.
        if (realizar_depuracion != null) {
            realizar_depuracion!!.setOnClickListener(onClickListener)
        }
        vaciar_favoritos = findViewById(R.id.vaciar_favoritos)
        if (vaciar_favoritos != null) {
            vaciar_favoritos!!.setOnClickListener(onClickListener)
        }
        depurar_cache = findViewById(R.id.depuracion_cache)
        if (depurar_cache != null) {
            depurar_cache!!.setOnClickListener(onClickListener)
        }
    }

    override fun onStart() {
        // After recreation, the fragment manager restores the dialog by its tag but not its
        // listener. Setting it before super.onStart puts it in place before fragments are started.
        val fragment = supportFragmentManager.findFragmentByTag("RadioButtonDialog") as RadioButtonDialog?
        if (fragment != null) {
            fragment.setRadioButtonDialogListener(radioButtonDialogListener)
        }
        super.onStart()
    }

    companion object {
        private const val TAG = "SettingsActivity"

        /**
         * Builds an explicit intent with no extras, so the screen needs no arguments.
         */
        fun open(context:Context){
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
