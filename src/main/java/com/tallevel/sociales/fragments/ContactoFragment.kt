package com.tallevel.sociales.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.GossipActivity
import com.tallevel.sociales.activities.InvitanosActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.utils.Utils
import java.util.Calendar

/**
 * Implements OnClickListener so that this one onClick serves every view that loadUI registers with
 * setOnClickListener(this).
 */
class ContactoFragment : Fragment(), OnClickListener {
    private var txtTelAnunciarte: Button? = null
    private var txtTelAyuda: Button? = null
    private var txtProducto: TextView? = null
    private var txtAviso: TextView? = null
    private var txtPlaza: TextView? = null
    private var txtDerechos: TextView? = null
    private var txtDiasTrial: TextView? = null
    private var txtSuscriptor: TextView? = null
    private var btnGossip: Button? = null
    private var btnInvitanos: Button? = null
    private var btnTrial: Button? = null
    private var btnServicios: Button? = null
    private var btnRecomienda: Button? = null
    private var btnDesconectar: Button? = null
    private var btnAccesar: Button? = null
    private var btnComentarios: Button? = null
    private var mContext: Context? = null
    private var urlPrivacidad: String? = null
    private var dlg: ProgressDialog? = null
    private var cerrarApp = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val viewContacto = inflater.inflate(R.layout.fragment_contacto, container, false)
        loadUI(viewContacto)
        // Clears the title on the shared MainActivity instance each time this view is created.
        MainActivity.instance.title = null

        return viewContacto
    }

    private fun loadUI(view: View) {
        // cerrarApp is reset here on each view creation, so the dialog check at the end of this
        // method always sees it as false.
        mContext = requireActivity().applicationContext
        cerrarApp = false
        btnAccesar = view.findViewById(R.id.btnAccesar)
        btnDesconectar = view.findViewById(R.id.btnDesconectar)
        btnTrial = view.findViewById(R.id.btnTrial)
        txtSuscriptor = view.findViewById(R.id.TxtSuscriptor)
        // setPadding takes raw pixels, not dp, so the 15 px side inset looks narrower on denser
        // screens.
        txtSuscriptor?.setPadding(15, 0, 15, 0)
        txtDiasTrial = view.findViewById(R.id.TxtDiasTrial)
        txtDiasTrial?.setPadding(15, 0, 15, 0)
        btnServicios = view.findViewById(R.id.btnServicios)
        btnServicios!!.text = "Servicios de Suscriptor"
        btnComentarios = view.findViewById(R.id.btnComentarios)
        btnComentarios!!.text = "Envíanos tus Comentarios"
        btnInvitanos = view.findViewById(R.id.btnInvitanos)
        btnInvitanos!!.text = "Invítanos a tu evento"
        btnInvitanos!!.setOnClickListener(this)
        btnGossip = view.findViewById(R.id.btnGossip)
        btnGossip!!.text = "Gossip"
        btnGossip!!.setOnClickListener(this)
        btnRecomienda = view.findViewById(R.id.btnRecomienda)
        btnRecomienda!!.text = "Recomienda esta App"
        txtTelAnunciarte = view.findViewById(R.id.Contacto_txt_telanunciarte)
        txtTelAyuda = view.findViewById(R.id.Contacto_txt_telayuda)
        txtPlaza = view.findViewById(R.id.TxtPlaza)
        // The version literal here is repeated in onClick for the feedback email body, so changing
        // the version means editing both places.
        val versionText = Utils.getDataManager(requireActivity()).getConfig("nombre") + " 2.2.6"
        txtPlaza?.text = versionText
        // Every third tap on the version text toggles debug mode
        txtPlaza?.setOnClickListener { view1: View ->
            if (DEBUG_COUNTER++ == 2) {
                // The counter is compared with its value before the increment, so taps one and two
                // see 0 and 1 and fall through, and the third tap sees 2 and enters this block.
                val dataManagerContext = Utils.getDataManager(view1.context)
                // The flag counts as on only when the stored value is "1", with case ignored; a
                // missing value compares as false, so the first toggle writes "1".
                val dataManagerDebugMode = "1".equals(dataManagerContext.getConfig("debugmode"), true)
                dataManagerContext.saveConfig(
                    "debugmode", if (dataManagerDebugMode) "0" else "1", true
                )
                Toast.makeText(
                    view1.context,
                    if (dataManagerDebugMode) "Modo DEBUG desactivado." else "Modo DEBUG Activado!.",
                    Toast.LENGTH_LONG
                ).show()
                dataManagerContext.saveConfig("firstinstall", "1", true)
                // The reset starts a new count, so the next toggle needs three more taps.
                DEBUG_COUNTER = 0
            }
        }
        txtProducto = view.findViewById(R.id.TxtProducto)
        txtProducto?.text = "es un producto de Grupo Reforma"
        // The link mask is set before the text because TextView applies autoLinkMask when setText
        // runs; setting the mask after the text would leave the numbers unlinked.
        txtTelAnunciarte!!.autoLinkMask = Linkify.PHONE_NUMBERS
        txtTelAyuda!!.autoLinkMask = Linkify.PHONE_NUMBERS
        txtTelAnunciarte!!.text = Utils.getDataManager(requireActivity()).getConfig("tel_publicidad")
        txtTelAyuda!!.text = Utils.getDataManager(requireActivity()).getConfig("tel_ayuda")
        urlPrivacidad = Utils.getDataManager(requireActivity()).getConfig("url_privacidad")
        // The privacy row is shown and bound only when a URL is configured; otherwise txtAviso
        // stays null, and the txtAviso branch in onClick can never match.
        if (!Utilities.isNullorEmpty(urlPrivacidad)) {
            txtAviso = view.findViewById(R.id.TxtPrivacidad)
            txtAviso?.visibility = View.VISIBLE
            val content = SpannableString("Aviso de Privacidad")
            // Both spans cover the whole string, from 0 to its length, so the full label is
            // underlined and bold.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            content.setSpan(StyleSpan(Typeface.BOLD), 0, content.length, 0)
            txtAviso?.text = content
            txtAviso?.setOnClickListener(this)
        }
        txtDerechos = view.findViewById(R.id.TxtDerechos)
        txtDerechos?.let {
            // The year comes from the device clock when the view is built, so the text shows the
            // current year as of that moment.
            val materialTxtDerechosText = mContext?.resources?.getString(R.string.copyright) + " " + Calendar.getInstance().get(Calendar.YEAR)
            it.text = materialTxtDerechosText
        }
        btnAccesar!!.setOnClickListener(this)
        btnDesconectar!!.setOnClickListener(this)
        btnTrial!!.setOnClickListener(this)
        btnServicios!!.setOnClickListener(this)
        btnComentarios!!.setOnClickListener(this)
        btnRecomienda!!.setOnClickListener(this)
        dlg = ProgressDialog(activity)
        dlg!!.setMessage("Desconectando...")
        dlg?.isIndeterminate = true
        dlg?.setCancelable(true)
        // The plain account name set here is replaced with a "Suscriptor: " prefixed version by
        // hideAccesar when onResume finds an open app with a token.
        txtSuscriptor?.text = Cierre.nombreCuenta
        txtDiasTrial?.text = "${Cierre.diasTrial} días restantes"
        btnDesconectar!!.text = "Desconectar"
        // && binds tighter than ||, so this reads as (!cerrarApp && comprobarMostrarSuscriptor) ||
        // isTrial; a trial alone opens the dialog. With cerrarApp false, it matches the
        // btnServicios check in onClick.
        if (!cerrarApp && CierreApp.comprobarMostrarSuscriptor(activity) || Cierre.isTrial) {
            // pathServiciosSubscriptor must be non-null whenever this branch runs, or the !!
            // throws.
            CierreApp.showCierreDialog(requireActivity(), Cierre.pathServiciosSubscriptor!!, false, true, false)
        }
    }

    override fun onClick(view: View) {
        // Each branch compares the tapped view with a stored field, and only the first match runs.
        if (view == btnServicios) {
            if (CierreApp.comprobarMostrarSuscriptor(activity) || Cierre.isTrial) {
                CierreApp.showCierreDialog(requireActivity(), Cierre.pathServiciosSubscriptor!!, false, true, false)
            }
        } else if (view == btnComentarios) {
            // ACTION_SEND with type message/rfc822 narrows the chooser to apps that handle email,
            // and EXTRA_EMAIL must be an array of addresses.
            val email = Intent(Intent.ACTION_SEND)
            email.putExtra(Intent.EXTRA_EMAIL, arrayOf(Utils.getDataManager(requireActivity()).getConfig("email_contacto")))
            email.putExtra(Intent.EXTRA_SUBJECT, "Comentarios: ${resources.getString(R.string.app_name)}")
            // The mail body is the device information text that InfoGR builds from the app name
            // and the version string.
            val deviceInfo = InfoGR.deviceInformation(
                resources.getString(R.string.app_name),
                "2.2.6"
            )
            email.putExtra(Intent.EXTRA_TEXT, deviceInfo)
            email.type = "message/rfc822"
            startActivity(Intent.createChooser(email, "Email:"))
        } else if (view == btnRecomienda) {
            // The recommendation is packed into a Bundle of SHARE_* keys for Share to read.
            // SHARE_SHORT, SHARE_APPDOWN and SHARE_URLMARCA all take the same url_concentradora
            // value.
            val dataManager = Utils.getDataManager(activity)
            val si = Bundle()
            si.putString("SHARE_TITLE", resources.getString(R.string.app_name))
            si.putString("SHARE_RESUME", "")
            si.putString("SHARE_CONTENT", "Descarga nuestra aplicación ahora y disfruta de sus constantes mejoras.")
            si.putString(
                "SHARE_URL",
                dataManager.getConfig("url_android_store")
            )
            si.putString(
                "SHARE_SHORT",
                dataManager.getConfig("url_concentradora")
            )
            si.putString("SHARE_ID", "")
            si.putString("SHARE_FILE", "")
            si.putString("SHARE_APP", requireActivity().getString(R.string.app_name))
            si.putString(
                "SHARE_APPURL",
                dataManager.getConfig("url_website")
            )
            si.putString(
                "SHARE_APPDOWN",
                dataManager.getConfig("url_concentradora")
            )
            si.putString(
                "SHARE_EXTRA3",
                dataManager.getConfig("selectedSuburbanaNombre")
            )
            si.putString("SHARE_GRID", GRID.getStoredGRID(view.context))
            si.putString(
                "SHARE_URLMARCA",
                dataManager.getConfig("url_concentradora")
            )
            si.putString("SHARE_USER", Cierre.nombreCuenta)
            Share.getInstance(Utils.getShareConfigs(activity), null).share(
                activity!!, si,
                9, null, null
            )
        } else if (view == btnInvitanos) {
            InvitanosActivity.open(view.context, "1")
        } else if (view == btnGossip) {
            GossipActivity.open(view.context)
        } else if (view == txtAviso) {
            loadAvisoPrivacidad()
        }
    }

    /**
     * Switches to the connected layout: it hides the access row and its divider, shows the
     * disconnect row and its divider, and prefixes the account name. It finds the rows through the
     * activity, so they must be in the attached view hierarchy.
     */
    private fun hideAccesar() {
        requireActivity().findViewById<View>(R.id.layoutAccesar).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.accesar_divider).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.layoutDesconectar).visibility = View.VISIBLE
        requireActivity().findViewById<View>(R.id.desconectar_divider).visibility = View.VISIBLE
        txtSuscriptor?.text = "Suscriptor: " + Cierre.nombreCuenta
    }

    /**
     * Hides both the access and the disconnect rows with their dividers, so neither action is
     * offered.
     */
    private fun hideDesconectar() {
        requireActivity().findViewById<View>(R.id.layoutAccesar).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.accesar_divider).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.layoutDesconectar).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.desconectar_divider).visibility = View.GONE
    }

    private fun hideTrial() {
        requireActivity().findViewById<View>(R.id.layoutTrial).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.trial_divider).visibility = View.GONE
    }

    /**
     * Hides the trial row and its divider just as hideTrial does, then refreshes the
     * remaining-days text.
     */
    private fun mostrarTrial() {
        requireActivity().findViewById<View>(R.id.layoutTrial).visibility = View.GONE
        requireActivity().findViewById<View>(R.id.trial_divider).visibility = View.GONE
        txtDiasTrial?.text = "${Cierre.diasTrial} dias restantes"
    }

    /**
     * The rows are recomputed on every resume, so changes to Cierre made on other screens show up
     * when the user returns here.
     */
    override fun onResume() {
        // The app counts as connected only when estadoApp equals APP_OPEN and tokenApp is
        // non-empty; APP_OPEN with an empty token goes to hideDesconectar.
        if (Cierre.estadoApp == APP_OPEN && Cierre.tokenApp != null && !Utilities.isNullorEmpty(
                Cierre.tokenApp
            )
        ) {
            hideAccesar()
        } else {
            hideDesconectar()
        }
        // The trial path runs only when the state is APP_CLOSED and isTrial is true; every other
        // combination goes to hideTrial.
        if (Cierre.estadoApp == APP_CLOSED && Cierre.isTrial) {
            mostrarTrial()
        } else {
            hideTrial()
        }
        // The button is made visible first because an earlier resume may have hidden it in the
        // APP_OPEN branch below.
        btnServicios!!.visibility = View.VISIBLE
        // The checks run in priority order: a subscriber shows the account name, then a trial
        // shows its days, then an open app hides the button, and anything else shows "Conectar".
        if (CierreApp.comprobarMostrarSuscriptor(activity)) {
            btnServicios?.text = Cierre.nombreCuenta
        } else if (Cierre.isTrial) {
            // diasTrial is a string, and "-1" stands for no day count. For example, "1"
            // gives "Prueba 1 Día", "5" gives "Prueba 5 Días", and "-1" falls to "Prueba Gratis".
            if (Cierre.diasTrial != "-1") {
                btnServicios!!.text = "Prueba ${Cierre.diasTrial} Día${if (Cierre.diasTrial == "1") "" else "s"}"
            } else {
                btnServicios!!.text = "Prueba Gratis"
            }
        } else if (Cierre.estadoApp == APP_OPEN) {
            btnServicios!!.visibility = View.GONE
        } else {
            btnServicios!!.text = "Conectar"
        }
        super.onResume()
    }

    private fun loadAvisoPrivacidad() {
        // The URL is read again from config here, not taken from the cached urlPrivacidad, so the
        // current stored value is the one opened.
        val url = Utils.getDataManager(requireActivity()).getConfig("url_privacidad")
        WebviewActivity.openWeb(url, requireActivity(), "", true)
    }

    /**
     * Companion members are shared by all instances of this fragment, so the debug tap count
     * carries over when the fragment is recreated in the same process.
     */
    companion object {
        private const val URL_RESOURCE = "https://ContactoSociales"
        /**
         * These values are compared against Cierre.estadoApp in onResume to decide which rows
         * are shown.
         */
        val APP_CLOSED = 2
        val APP_OPEN = 0
        private var DEBUG_COUNTER = 0
    }
}
