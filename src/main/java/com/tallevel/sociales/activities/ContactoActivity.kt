/*
 * Drives a contact screen that shows subscription status, contact phone numbers and a privacy
 * link, with actions for comments, sharing, invitations and gossip. loadUI, called once from
 * onCreate, binds the views and registers click listeners. onResume then reads the shared Cierre
 * subscription state to choose between the sign-in, disconnect and trial panels and to label the
 * services button. onClick routes each registered view to a dialog, an intent or another activity,
 * and onCredentialsUpdated dismisses the last services dialog and relabels that button. Alert and
 * webview dialogs from CierreApp are closed in onStop and before the back button finishes the
 * screen.
 */
package com.tallevel.sociales.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.Utils
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements View.OnClickListener, so one onClick method handles every view that loadUI registers
 * with setOnClickListener(this).
 */
class ContactoActivity : ParentActivity(), View.OnClickListener {
    private var btnServicios: Button? = null
    private var btnComentarios: Button? = null
    private var btnRecomienda: Button? = null
    private var btnInvitanos: Button? = null
    private var btnGossip: Button? = null

    private var txtSuscriptor: TextView? = null
    private var txtPlaza: TextView? = null
    private var txtProducto: TextView? = null
    private var txtDiasTrial: TextView? = null
    private var txtAviso: TextView? = null
    private var txtDerechos: TextView? = null

    private var btnAccesar: Button? = null
    private var btnDesconectar: Button? = null
    private var btnTrial: Button? = null

    /**
     * Built in loadUI as an indeterminate, cancelable dialog on the application context.
     */
    private var dlg: ProgressDialog? = null

    private var txtTelAnunciarte: Button? = null
    private var txtTelAyuda: Button? = null
    private var mContext: Context? = null
    private var cerrarApp: Boolean = false
    private var urlPrivacidad: String? = null
    /**
     * Dialog returned by the last services-button click. It stays null until that first click,
     * which is why onCredentialsUpdated uses a safe call.
     */
    private var mSubTrialDialog: WebviewCierreDialog? = null

    /**
     * Dismisses any open services dialog, then reloads the subscription data and relabels the
     * services button.
     */
    override fun onCredentialsUpdated() {
        Log.i("ParentActivity","onCredentialsUpdated() $mSubTrialDialog")
        mSubTrialDialog?.dismiss()
        updateBtnServicios()
    }

    /**
     * Reloads the subscription data first so every check below reads fresh Cierre values. The
     * order is: the subscriber name wins, then the trial label, then the open state hides the
     * button, and any other state offers to connect.
     */
    private fun updateBtnServicios() {
        val ctx = applicationContext
        Cierre.recuperarDatosSuscripcion(ctx)

        btnServicios!!.visibility = View.VISIBLE

        if (CierreApp.comprobarMostrarSuscriptor(ctx)) {
            // Shows the account name cut at its first underscore, whereas onResume shows
            // nombreCuenta unchanged.
            btnServicios!!.text = eliminaIdCuenta(Cierre.nombreCuenta)
        } else if (Cierre.isTrial) {
            // "-1" means no day count, so the generic free-trial string is used instead. For
            // example, "1" gives "Prueba 1 Día" and "5" gives "Prueba 5 Días".
            if (Cierre.diasTrial != "-1")
                btnServicios!!.text = "Prueba ${Cierre.diasTrial} Día${(if (Cierre.diasTrial == "1") "" else "s")}"
            else
                btnServicios!!.text = getString(R.string.prueba_gratis)
        } else {
            if (Cierre.estadoApp == APP_OPEN) {
                btnServicios!!.visibility = View.GONE
            } else {
                // The label is set right away, but the sign-out and token deletion run on the main
                // thread about 1.1 seconds later.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1100)
                    SwGHelper.signOut(this@ContactoActivity)
                    Cierre.deleteTokenApp(this@ContactoActivity)
                }
                btnServicios!!.text = getString(R.string.conectar)
            }
        }
    }

    /**
     * Keeps only the text before the first underscore: "ana_123" gives "ana", "a_b_c" gives "a"
     * and "_x" gives "". Null input throws at the !!, which is caught and logged, and null is
     * returned.
     */
    private fun eliminaIdCuenta(idSuscriptor: String?): String? {
        var idSuscriptor = idSuscriptor
        try {
            if (idSuscriptor!!.contains("_")) {
                val parts = idSuscriptor.split("_".toRegex()).toTypedArray()
                idSuscriptor =  parts[0]
            }
        } catch (ex: Exception) {
            Log.e("ParentActivity", "eliminaIdCuenta() " + ex.message)
        }

        return idSuscriptor
    }


    /**
     * Opens the configured privacy URL in WebviewActivity, passing null and true as given.
     */
    private fun loadAvisoPrivacidad() {
        val context: Context = this
        WebviewActivity.openWeb(
                Utils.getDataManager(context).getConfig("url_privacidad"), context, null, true)
    }

    /*Oculta panel iniciar sesion*/
    private fun hideAccesar() {
        findViewById<View>(R.id.layoutAccesar).visibility = View.GONE
        findViewById<View>(R.id.accesar_divider).visibility = View.GONE
        findViewById<View>(R.id.layoutDesconectar).visibility = View.VISIBLE
        findViewById<View>(R.id.desconectar_divider).visibility = View.VISIBLE
        // Adds the "Suscriptor: " prefix, replacing the bare account name that loadUI wrote.
        txtSuscriptor!!.text = "Suscriptor: " + Cierre.nombreCuenta
    }

    /**
     * Hides both the sign-in panel and the disconnect panel, together with their dividers.
     */
    private fun hideDesconectar() {
        findViewById<View>(R.id.layoutAccesar).visibility = View.GONE
        findViewById<View>(R.id.accesar_divider).visibility = View.GONE
        findViewById<View>(R.id.layoutDesconectar).visibility = View.GONE
        findViewById<View>(R.id.desconectar_divider).visibility = View.GONE
    }

    private fun hideTrial() {
        findViewById<View>(R.id.layoutTrial).visibility = View.GONE
        findViewById<View>(R.id.trial_divider).visibility = View.GONE
    }

    private fun mostrarTrial() {
        findViewById<View>(R.id.layoutTrial).visibility = View.GONE
        findViewById<View>(R.id.trial_divider).visibility = View.GONE
        // Replaces the "días restantes" text from loadUI. For example, diasTrial "5" gives "5 dias
        // restantes".
        txtDiasTrial!!.text = Cierre.diasTrial + " dias restantes"
    }

    /**
     * Must run after setContentView because it looks up views. Every cast is nullable, so a
     * missing view stays null here, but later !! uses of btnServicios and txtDiasTrial need those
     * views to exist.
     */
    private fun loadUI() {
        mContext = this@ContactoActivity.applicationContext

        cerrarApp = false

        btnAccesar = findViewById<View>(R.id.btnAccesar) as Button?
        btnDesconectar = findViewById<View>(R.id.btnDesconectar) as Button?
        btnTrial = findViewById<View>(R.id.btnTrial) as Button?

        txtSuscriptor = findViewById<View>(R.id.TxtSuscriptor) as TextView?
        txtSuscriptor?.setPadding(15, 0, 15, 0)

        txtDiasTrial = findViewById<View>(R.id.TxtDiasTrial) as TextView?
        txtDiasTrial?.setPadding(15, 0, 15, 0)

        btnServicios = findViewById<View>(R.id.btnServicios) as Button?
        btnServicios?.text = "Servicios de Suscriptor"

        btnComentarios = findViewById<View>(R.id.btnComentarios) as Button?
        btnComentarios?.text = "Envíanos tus Comentarios"

        btnInvitanos= findViewById<View>(R.id.btnInvitanos) as Button?
        btnInvitanos?.text = "Invítanos a tu evento"

        // Only the invite and gossip buttons get their listener here; the remaining buttons are
        // wired further down.
        btnInvitanos?.setOnClickListener(this)

        btnGossip= findViewById<View>(R.id.btnGossip) as Button?
        btnGossip?.text = "Gossip"

        btnGossip?.setOnClickListener(this)

        btnRecomienda = findViewById<View>(R.id.btnRecomienda) as Button?
        btnRecomienda?.text = "Recomienda esta App"

        txtTelAnunciarte = findViewById<Button>(R.id.Contacto_txt_telanunciarte)
        txtTelAyuda = findViewById<Button>(R.id.Contacto_txt_telayuda)

        txtPlaza = findViewById<View>(R.id.TxtPlaza) as TextView?
        txtPlaza?.text = "${Utils.getDataManager(this).getConfig("nombre")} 2.2.6"
        // Al tercer toque alterna el modo debug
        txtPlaza?.setOnClickListener { v ->
            if (debugCounter++ == 2) {
                // debugCounter is compared before it is incremented. Taps one and two raise it to
                // 1 and 2, and the third tap matches 2, toggles debug mode and resets the count to
                // 0.
                val dmWebService = Utils.getDataManager(v.context)
                // Any stored value other than "1" (case-insensitive), null included, counts as
                // off, so the toggle saves "1".
                val isDebugMode = "1".equals(dmWebService
                        .getConfig("debugmode"), ignoreCase = true)
                dmWebService.saveConfig("debugmode", if (isDebugMode) "0" else "1", true)
                Toast.makeText(v.context,
                        if (isDebugMode) "Modo DEBUG desactivado." else "Modo DEBUG Activado!.",
                        Toast.LENGTH_LONG).show()
                // Also stores firstinstall as "1" on every toggle.
                dmWebService.saveConfig("firstinstall", "1", true)
                debugCounter = 0
            }
        }

        txtProducto = findViewById<View>(R.id.TxtProducto) as TextView?
        txtProducto?.text = "es un producto de Grupo Reforma"

        // Auto-linking is applied when text is set, so the mask has to come before the setText
        // calls below for the numbers to become tappable.
        txtTelAnunciarte?.setAutoLinkMask(Linkify.PHONE_NUMBERS)
        txtTelAyuda?.setAutoLinkMask(Linkify.PHONE_NUMBERS)
        txtTelAnunciarte?.text = Utils.getDataManager(this).getConfig("tel_publicidad")
        txtTelAyuda?.text = Utils.getDataManager(this).getConfig("tel_ayuda")

        urlPrivacidad = Utils.getDataManager(this).getConfig("url_privacidad")
        // The privacy link is shown only when a URL is configured. Otherwise txtAviso stays null
        // and no click can reach loadAvisoPrivacidad.
        if (!Utilities.isNullorEmpty(urlPrivacidad)) {
            txtAviso = findViewById<View>(R.id.TxtPrivacidad) as TextView?
            txtAviso?.visibility = View.VISIBLE
            val content = SpannableString("Aviso de Privacidad")
            // Both spans cover the whole label, from 0 to its length, with flags 0.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            content.setSpan(StyleSpan(Typeface.BOLD), 0, content.length, 0)
            txtAviso?.text = content
            txtAviso?.setOnClickListener(this)
        }

        txtDerechos = findViewById<View>(R.id.TxtDerechos) as TextView?
        if (txtDerechos != null) {
            txtDerechos!!.text = mContext?.resources?.getString(R.string.copyright) + " " + Calendar.getInstance()[Calendar.YEAR]
        }

        btnAccesar?.setOnClickListener(this)
        btnDesconectar?.setOnClickListener(this)
        btnTrial?.setOnClickListener(this)
        btnServicios?.setOnClickListener(this)
        btnComentarios?.setOnClickListener(this)
        btnRecomienda?.setOnClickListener(this)

        // Built from the application context stored in mContext, not from the activity.
        dlg = ProgressDialog(mContext)
        dlg!!.setMessage("Desconectando...")
        dlg!!.isIndeterminate = true
        dlg!!.setCancelable(true)
        // These are initial texts that onResume and the panel helpers may overwrite.
        txtSuscriptor?.text = Cierre.nombreCuenta
        txtDiasTrial?.text = Cierre.diasTrial + " días restantes"
        btnDesconectar?.text = "Desconectar"
    }

    /**
     * The order matters: the layout, then loadUI (which needs the views), then the title bar
     * setup.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_contacto)
        loadUI()

        MainActivity.instance.setTitle(null)
        findViewById<TextView>(R.id.title).text = "Contáctanos"
        // Closes any CierreApp alert before finishing, so it does not outlive the screen.
        findViewById<View>(R.id.back).setOnClickListener {
            CierreApp.closeAlertDialog()
            finish()
        }
    }

    /**
     * Shows the disconnect panel only when the app is open with a non-empty token; otherwise both
     * account panels are hidden. The trial panel is handled only in the closed state with a trial.
     * The button labels repeat updateBtnServicios without reloading data or signing out.
     */
    override fun onResume() {
        if (Cierre.estadoApp == APP_OPEN && Cierre.tokenApp != null && !Utilities.isNullorEmpty(Cierre.tokenApp)) {
            this.hideAccesar()
        } else this.hideDesconectar()

        if ((Cierre.estadoApp == APP_CLOSED) && Cierre.isTrial) mostrarTrial()
        else this.hideTrial()

        btnServicios!!.visibility = View.VISIBLE
        if (CierreApp.comprobarMostrarSuscriptor(this)) {
            btnServicios!!.text = Cierre.nombreCuenta
        } else if (Cierre.isTrial) {
            if (Cierre.diasTrial != "-1")
                btnServicios!!.text = "Prueba ${Cierre.diasTrial} Día${(if (Cierre.diasTrial == "1") "" else "s")}"
            else
                btnServicios!!.text = "Prueba Gratis"
        } else {
                if (Cierre.estadoApp == APP_OPEN) btnServicios!!.visibility = View.GONE
                else btnServicios!!.text = "Conectar"
        }
        // The base class's onResume runs only after the panels and labels are set.
        super.onResume()
    }

    /**
     * Matches views by reference identity against the stored fields. Only views registered in
     * loadUI ever arrive here.
     */
    override fun onClick(v: View) {
        if (v === btnServicios) {
            CierreApp.closeAlertDialog()
            CierreApp.closeWebviewCierreDialog()
            // Subscribers and trial users get the subscriber-services path; everyone else gets the
            // access-options path. A null path throws at the !!.
            mSubTrialDialog = if (CierreApp.comprobarMostrarSuscriptor(this) || Cierre.isTrial) {
                CierreApp.showCierreDialog(this, Cierre.pathServiciosSubscriptor!!,
                        false, true, false)
            } else {
                CierreApp.showCierreDialog(this, Cierre.pathAccesoOpciones!!,
                        false, false, false);
            }
        } else if (v === btnComentarios) {
            // The message/rfc822 type steers the chooser toward email apps. The body carries
            // device information built by InfoGR.
            val emailIntent = Intent(android.content.Intent.ACTION_SEND)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(Utils.getDataManager(this).getConfig("email_contacto")))
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Comentarios: " + resources.getString(R.string.app_name))
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    InfoGR.deviceInformation(resources.getString(R.string.app_name), "2.2.6"))
            emailIntent.type = "message/rfc822"
            startActivity(Intent.createChooser(emailIntent, "Email:"))
        } else if (v === btnRecomienda) {
            // Fills the fixed set of keys that Share reads, several of them from config values and
            // several left empty, then shares with the arguments as given.
            val dmWebService = Utils.getDataManager(mContext)
            val b = Bundle()
            b.putString("SHARE_TITLE", resources.getString(R.string.app_name))
            b.putString("SHARE_RESUME", "")
            b.putString("SHARE_CONTENT", "Descarga nuestra aplicación ahora y disfruta de sus constantes mejoras.")
            b.putString("SHARE_URL", dmWebService.getConfig("url_android_store"))
            b.putString("SHARE_SHORT", dmWebService.getConfig("url_concentradora"))
            b.putString("SHARE_ID", "")
            b.putString("SHARE_FILE", "")
            b.putString("SHARE_APP", mContext!!.getString(R.string.app_name))
            b.putString("SHARE_APPURL", dmWebService.getConfig("url_website"))
            b.putString("SHARE_APPDOWN", dmWebService.getConfig("url_concentradora"))
            b.putString("SHARE_EXTRA3", dmWebService.getConfig("selectedSuburbanaNombre"))
            b.putString("SHARE_GRID", GRID.getStoredGRID(v.context))
            b.putString("SHARE_URLMARCA", dmWebService.getConfig("url_concentradora"))
            b.putString("SHARE_USER", Cierre.nombreCuenta)
            b.putString("SHARE_AUTOR", "")
            b.putString("SHARE_IS3FECHA", "")

            Share.getInstance(Utils.getShareConfigs(this@ContactoActivity), null).share(this@ContactoActivity, b, 9, null, null)

        } else if (v === btnInvitanos) {
            // Passes "1" through as given to InvitanosActivity.
            InvitanosActivity.open(v.context, "1")

        } else if (v === btnGossip) {
            GossipActivity.open(v.context)
        } else if (v === txtAviso) {
            loadAvisoPrivacidad()
        }
    }

    override fun getCloseBehavior(): CloseBehavior = CloseBehavior.build(2)

    /**
     * Closes the CierreApp dialogs before the screen stops being visible.
     */
    override fun onStop() {
        CierreApp.closeAlertDialog()
        CierreApp.closeWebviewCierreDialog()
        super.onStop()
    }

    companion object {
        private const val URL_RESOURCE = "https://ContactoSociales"
        /**
         * Values compared with Cierre.estadoApp to tell the open and closed states apart.
         */
        const val APP_OPEN = 0
        const val APP_CLOSED = 2
        /**
         * Lives in the companion object, so the tap count is shared by all instances and survives
         * reopening the screen within the same process.
         */
        private var debugCounter = 0
        @JvmStatic
        fun open(ctx: Context) {
            // Starts this screen with a plain explicit intent from the given context.
            ctx.startActivity(Intent(ctx, ContactoActivity::class.java))
        }
    }
}
