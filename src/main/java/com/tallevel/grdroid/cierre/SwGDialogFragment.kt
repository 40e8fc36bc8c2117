/*
 * Shows a subscription-purchase dialog built on Google Play Billing. It loads details for a
 * comma-separated list of product ids and renders one row per product. After the user picks a row,
 * it either starts the purchase or first asks which Google account to use. Callers go through
 * showSubscription or showUser, which pass the ids and an optional signed-in account as fragment
 * arguments; onCreateDialog reads them, creates a PlayBillingService and builds either the
 * account-only view or the product list. Product details arrive later through mSubsListener, once
 * GetSubsDetailTask has waited for the billing connection, and the builders and click listeners
 * all share the fragment's fields as state.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.grdroid.R
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.imagenes.CropCircleTransformation
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class SwGDialogFragment : DialogFragment() {

    /**
     * Inflated in onCreateDialog; the builders and listeners dereference it with !!, so none of
     * them may run before that.
     */
    private var rootView: View? = null
    private var mBillingService: PlayBillingService? = null

    /**
     * Set from the clicked row's tag. Once it is non-null, buildSubsDetails shows only that
     * product plus the account choice.
     */
    private var mSelectedproductId: String? = null
    private var mStrProductIds: String? = null
    /**
     * One JSON string per product, as handed to onSubsReady. A non-null list restored from saved
     * state skips the billing query.
     */
    private var mLstSubsDetails: ArrayList<String>? = null
    private var mGsiAccount: GoogleSignInAccount? = null
    /**
     * SkuDetails objects searched by product id when a purchase is started.
     */
    private var skuDetailsListDialog: List<SkuDetails>? = null

    private val mSubsListener = object : SubsListener {
        // A null detail list is taken to mean the user already holds a subscription: access is
        // re-verified, a toast asks them to sign in, and the dialog closes. Otherwise the rows are
        // built and the progress bar shown by buildSubsDialog is hidden.
        override fun onSubsReady(skuDetails: ArrayList<String>?, skuDetailsList: List<SkuDetails>?) {
            mLstSubsDetails = skuDetails
            skuDetailsListDialog = skuDetailsList
            if (mLstSubsDetails != null) {
                buildSubsDetails(rootView!!)
                rootView?.findViewById<View>(R.id.pbr_suscriptions_dialog)?.visibility = View.GONE
            } else {
                val act = activity
                if (act != null) {
                    SwGHelper.verifyAccess(act)
                    Utilities.showCustomToast("Ya cuenta con una suscripción, inicie sesión", Toast.LENGTH_SHORT, 1, act)
                }
                dismiss()
            }
        }
    }

    // Cierre.infoSwG holds '|'-separated texts for the dialog; returns the one at index or ""
    private fun getExtraInfo(index: Int): String {
        if(Utilities.isNullorEmpty(Cierre.infoSwG)) return ""
        var extraInfo = ""
        try {
            // The split uses a literal pipe, so "Title|Desc|a|b|c|x" gives "Title" at index 0 and
            // "x" at index 5. An index past the end leaves the result as "".
            val subsInfListDetails = Pattern.compile("\\|").split(Cierre.infoSwG)
            if (subsInfListDetails.size > index) {
                extraInfo = subsInfListDetails[index]
            }
        } catch (ex: java.lang.Exception) {
            Log.e("SwGDialogFragment", "Cierre.getInfoSwG($index) {$ex.message}")
        }
        Log.i("SwGDialogFragment", "Cierre.getInfoSwG($index) info: $extraInfo")
        return extraInfo
    }

    private val mOclSubs: View.OnClickListener = View.OnClickListener { v ->
        mSelectedproductId = v.tag as String
        // With a known account the dialog is rebuilt with only this product and the account
        // choice, and the purchase waits for mOclAccount. Without an account the purchase starts
        // at once.
        if (mGsiAccount != null) {
            buildSubsDetails(rootView!!)
        } else {
            var skuDetails: SkuDetails? = null
            if (skuDetailsListDialog != null) {
                // The loop does not stop early, so the last sku containing the id wins; with no
                // match, null is passed to purchasePlayBilling.
                for (details in skuDetailsListDialog!!) {
                    if (details.sku.contains(mSelectedproductId!!)) skuDetails = details
                }
            }
            // Dismissing right after starting the purchase also triggers the access check in
            // onDismiss.
            SwGHelper.purchasePlayBilling(requireActivity(), skuDetails)
            dismiss()
        }
    }

    private fun buildSubDetail(inflater: LayoutInflater, parent: ViewGroup, strSubDetail: String, enableClick: Boolean, index: Int) {
        try {
            // A parse failure throws before anything is inflated, so no row is added. Later fields
            // use optString, so missing keys read as "".
            val subsDetail = JSONObject(strSubDetail)

            Log.i("SwGDialogFragment", "buildSubDetail() $subsDetail")

            val vSubs = inflater.inflate(R.layout.item_product, parent, false)
            parent.addView(vSubs)
            // Rows are clickable only in the full list; the single row shown after a selection is
            // display-only.
            if (enableClick) {
                vSubs.tag = subsDetail.optString("productId")
                vSubs.setOnClickListener(mOclSubs)
            }

            var txtGeneric = vSubs.findViewById<TextView>(R.id.product_description)
            txtGeneric.text = subsDetail.optString("description")

            // For "P1W" formatPeriod gives "Periodo prueba:  1 semana  ". An empty value is still
            // formatted, but its view is hidden.
            val freeTrialPeriod = subsDetail.optString("freeTrialPeriod")
            txtGeneric = vSubs.findViewById(R.id.product_trial_period)
            txtGeneric.visibility = if (!Utilities.isNullorEmpty(freeTrialPeriod)) View.VISIBLE else View.GONE
            txtGeneric.text = formatPeriod(freeTrialPeriod, "Periodo prueba: ")

            val price = subsDetail.optString("price")
            val introductoryPrice = subsDetail.optString("introductoryPrice")
            val hasIntroductoryPrice = !Utilities.isNullorEmpty(introductoryPrice)
            txtGeneric = vSubs.findViewById(R.id.product_price)
            // The struck-through regular price shows only when an introductory price exists. In
            // that case the main price slot shows the introductory price with an asterisk pointing
            // to the period line below it.
            txtGeneric.visibility = if (hasIntroductoryPrice) View.VISIBLE else View.GONE
            val content = SpannableString(subsDetail.optString("price"))
            content.setSpan(StrikethroughSpan(), 0, content.length, 0)
            txtGeneric.text = content
            txtGeneric = vSubs.findViewById(R.id.product_introd_price)
            txtGeneric.text = if (hasIntroductoryPrice) "$introductoryPrice*" else price

            val introductoryPricePeriod = subsDetail.optString("introductoryPricePeriod")

            val introductoryPriceCycles = subsDetail.optString("introductoryPriceCycles", "")

            // Singular unit words are used only when the cycle count is exactly "1".
            val first = ONE == introductoryPriceCycles

            var txtPeriod = ""

            // The unit comes from the first of Y, M, W, D found in the introductory period,
            // checked in that order. For example, period "P1M" with cycles "3" gives "*Por 3
            // meses", and cycles "1" gives "*Por 1 mes". If no letter matches, the suffix is
            // empty.
            when {
                introductoryPricePeriod.contains(Y) -> {
                    txtPeriod = if (first) {
                        " año"
                    } else {
                        " años"
                    }
                }
                introductoryPricePeriod.contains(M) -> {
                    txtPeriod = if (first) {
                        " mes"
                    } else {
                        " meses"
                    }
                }
                introductoryPricePeriod.contains(W) -> {
                    txtPeriod = if (first) {
                        " semana"
                    } else {
                        " semanas"
                    }
                }
                introductoryPricePeriod.contains(D) -> {
                    txtPeriod = if (first) {
                        " día"
                    } else {
                        " días"
                    }
                }
            }

            txtGeneric = vSubs.findViewById(R.id.product_introd_price_period)
            txtGeneric.visibility = if (hasIntroductoryPrice) View.VISIBLE else View.GONE
            txtGeneric.text = "*Por $introductoryPriceCycles$txtPeriod"

            // Product rows take Cierre.infoSwG entries from index 2 upward. An empty entry hides
            // the extra line, and "-" leaves the layout's own text in place.
            var extraInfo = getExtraInfo(index)
            if (Utilities.isNullorEmpty(extraInfo)) {
                txtGeneric = vSubs.findViewById(R.id.product_extra)
                txtGeneric.visibility = View.GONE
            } else if (extraInfo != "-") {
                txtGeneric = vSubs.findViewById(R.id.product_extra)
                txtGeneric.text = getExtraInfo(index)
            }
        } catch (ex: JSONException) {
            Log.e("SwGDialogFragment", ex.message)
        }
    }

    private val mOclAccount: View.OnClickListener = View.OnClickListener { v ->
        if (mSelectedproductId != null) {
            // For the other-account container, the current account is signed out before the
            // purchase starts. Both containers share this listener and are told apart only by tag.
            if (TAG_OTHER_ACCOUNT == v.tag) {
                SwGHelper.signOut(requireActivity())
                Log.w(TAG, "other account signOut")
            }
            var skuDetails: SkuDetails? = null
            if (skuDetailsListDialog != null && mSelectedproductId != null) {
                for (details in skuDetailsListDialog!!) {
                    if (details.sku.contains(mSelectedproductId!!)) skuDetails = details
                }
            }
            SwGHelper.purchasePlayBilling(requireActivity(), skuDetails)
            dismiss()
        } else {
            Log.e(TAG, "accountClick, productId null")
        }
    }

    private fun buildUserDialog(rootView: View) {
        // Both account containers and the selection prompt are made visible here; they are not
        // shown in the plain product list.
        val userAccount = rootView.findViewById<LinearLayout>(R.id.container_user_account)
        userAccount?.visibility = View.VISIBLE
        userAccount?.tag = TAG_USER_ACCOUNT
        userAccount?.setOnClickListener(mOclAccount)
        val otherAccount = rootView.findViewById<LinearLayout>(R.id.container_other_account)
        otherAccount?.visibility = View.VISIBLE
        otherAccount?.tag = TAG_OTHER_ACCOUNT
        otherAccount?.setOnClickListener(mOclAccount)
        val txtSelection = rootView.findViewById<View>(R.id.txt_user_selection)
        txtSelection?.visibility = View.VISIBLE
        val txtUserName = rootView.findViewById<TextView>(R.id.txt_user_name)
        txtUserName.text = mGsiAccount?.displayName
        val txtUserEmail = rootView.findViewById<TextView>(R.id.txt_user_email)
        txtUserEmail.text = mGsiAccount?.email
        val uri = mGsiAccount?.photoUrl
        // The photo loads only when the account has a non-empty photo URL. It is cropped to a
        // circle and uses the account icon as its placeholder.
        if (!Utilities.isNullorEmpty(uri?.toString())) {
            val imgUser = rootView.findViewById<ImageView>(R.id.img_user)
            Picasso.get().load(mGsiAccount!!.photoUrl)
                .transform(CropCircleTransformation())
                .placeholder(VectorDrawableCompat.create(resources, R.drawable.ic_account_circle, null)!!)
                .fit()
                .into(imgUser)
        }
    }

    private fun buildSubsDetails(rootView: View) {
        val inflater: LayoutInflater = LayoutInflater.from(rootView.context)
        var txtGeneric: TextView
        val container = rootView.findViewById<LinearLayout>(R.id.container_suscriptions_dialog)
        if (mSelectedproductId != null) {
            // Only the selected product is shown, followed by the account choice
            txtGeneric = rootView.findViewById(R.id.description_subscription_dialog)
            txtGeneric.visibility = View.GONE
            // Clearing the container drops the full list before the selected row is added back.
            container.removeAllViews()
            // Indices 0 and 1 of Cierre.infoSwG are the title and description, so rows start at 2.
            // With a selection, only matching rows advance the counter, so the chosen product gets
            // index 2.
            var index = 2
            if (mLstSubsDetails != null) {
                for (sub in mLstSubsDetails!!) {
                    Log.i(TAG, "buildSubsDetails() $sub")
                    if (sub.contains(mSelectedproductId!!)) buildSubDetail(inflater, container!!, sub, false, index++)
                }
            }
            if (mGsiAccount != null) buildUserDialog(rootView)
        } else {
            var index = 2
            if (mLstSubsDetails != null) {
                for (sub in mLstSubsDetails!!) {
                    Log.i(TAG, "buildSubsDetails()2 $sub")
                    buildSubDetail(inflater, container!!, sub, true, index++)
                }
            }
        }

        // Indices 0 and 1 overwrite the title and description only when non-empty. Indices 5 to 9
        // feed the five extra-info lines, with the same empty/"-" handling as product rows.
        var extraInfo = getExtraInfo(0)
        if (!Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.main_title_dialog)
            txtGeneric.text = extraInfo
        }

        extraInfo = getExtraInfo(1)
        if (!Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.description_subscription_dialog)
            txtGeneric.text = extraInfo
        }

        extraInfo = getExtraInfo(5)
        if (Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info0)
            txtGeneric.visibility = View.GONE
        } else if (extraInfo != "-") {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info0)
            txtGeneric.text = extraInfo
        }

        extraInfo = getExtraInfo(6)
        if (Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info1)
            txtGeneric.visibility = View.GONE
        } else if (extraInfo != "-") {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info1)
            txtGeneric.text = extraInfo
        }

        extraInfo = getExtraInfo(7)
        if (Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info2)
            txtGeneric.visibility = View.GONE
        } else if (extraInfo != "-") {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info2)
            txtGeneric.text = extraInfo
        }

        extraInfo = getExtraInfo(8)
        if (Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info3)
            txtGeneric.visibility = View.GONE
        } else if (extraInfo != "-") {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info3)
            txtGeneric.text = extraInfo
        }

        extraInfo = getExtraInfo(9)
        if (Utilities.isNullorEmpty(extraInfo)) {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info4)
            txtGeneric.visibility = View.GONE
        } else if (extraInfo != "-") {
            txtGeneric = rootView.findViewById(R.id.txt_extra_info4)
            txtGeneric.text = extraInfo
        }
    }

    private fun buildSubsDialog(rootView: View) {
        // With no saved details, the progress bar shows while the query runs; onSubsReady hides it
        // later.
        if (Utilities.isNullorEmptyList(mLstSubsDetails)) {
            rootView.findViewById<View>(R.id.pbr_suscriptions_dialog)?.visibility = View.VISIBLE
            val subsTask = GetSubsDetailTask(mStrProductIds, mBillingService, mSubsListener)
            subsTask.start()
        } else {
            buildSubsDetails(rootView)
        }
    }

    /**
     * Each start launches a coroutine on Dispatchers.IO in a new CoroutineScope that is not tied
     * to the fragment's lifecycle.
     */
    private class GetSubsDetailTask(private val strProductIds: String?, private val billingService: PlayBillingService?, private val subsListener: SubsListener) {
        private var lstOrderedSkus: ArrayList<String>? = null

        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                // Wait for the billing connection, up to TIMEOUT_MS
                var acum = 0
                // Polls every SLEEP_MS for up to TIMEOUT_MS, so at most 5000 / 100 = 50 waits.
                while (!billingService!!.isConnected() && acum < TIMEOUT_MS) {
                    try {
                        delay(SLEEP_MS.toLong())
                        acum += SLEEP_MS
                    } catch (e: InterruptedException) {
                        Log.e("SwGDialogFragment", e.message)
                    }
                }

                // If the service is still not connected, or the ids are empty, getSkuDetails is
                // not called and the listener gets no callback.
                if (billingService.isConnected()) {
                    if (!Utilities.isNullorEmpty(strProductIds)) {
                        val lst = ArrayList<String>()
                        // "id1,id2" becomes [id1, id2]; surrounding spaces are kept as part of
                        // each id.
                        lst.addAll(strProductIds!!.split(SPLIT_CHAR))
                        billingService.getSkuDetails(lst, subsListener)
                    } else lstOrderedSkus = null
                } else lstOrderedSkus = null
            }
        }

        init {
            lstOrderedSkus = ArrayList()
            Log.i("SwGDialogFragment", "strProductIds: $strProductIds")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val act = activity
        val ctx = requireContext()
        // A new billing service is created on each dialog creation, using group, version, plaza
        // and GRID values read from preferences. The !! on activity requires an attached activity.
        mBillingService = PlayBillingService(ctx, Cierre.pathRegistroCompra, GRPreferences.getIdGrupo(act!!), GRPreferences.getAppVersion(act), GRPreferences.getPlazaId(act), GRID.getStoredGRID(act), act.packageName)

        val args = arguments
        if (args != null) {
            mStrProductIds = args.getString(KEY_PRODUCT_IDS)
            mGsiAccount = args.getParcelable(KEY_GSI_ACCOUNT)
        }
        if (savedInstanceState != null) {
            // Restoring these keys lets a recreated dialog rebuild without a new billing query and
            // keep the selected product.
            mLstSubsDetails = savedInstanceState.getStringArrayList(KEY_LST_DETAILS)
            mSelectedproductId = savedInstanceState.getString(KEY_SELECTED_PRODUCT_ID)
        }
        rootView = LayoutInflater.from(act).inflate(R.layout.dialog_fragment_swg, null, false)
        // Empty ids mean the account-only dialog requested by showUser.
        if (Utilities.isNullorEmpty(mStrProductIds)) buildUserDialog(rootView!!)
        else buildSubsDialog(rootView!!)

        val dialogBuilder = AlertDialog.Builder(act, R.style.Theme_AppCompat_Light_Dialog)

        dialogBuilder.setView(rootView)

        return dialogBuilder.create()
    }

    override fun onDestroy() {
        // The billing connection lives as long as the fragment and is closed here.
        mBillingService?.disconnect()
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Every dismissal re-runs the access validation, including the already-subscribed path and
        // the dismissals after a purchase starts.
        CierreApp.validarAccesoAsync(context, false)
        super.onDismiss(dialog)
    }

    interface SubsListener {
        fun onSubsReady(skuDetails: ArrayList<String>?, skuDetailsList: List<SkuDetails>?)
    }

    companion object {

        const val TAG = "SwGDialogFragment"
        private const val KEY_PRODUCT_IDS = "productIds"
        private const val KEY_LST_DETAILS = "lstDetails"
        private const val KEY_SELECTED_PRODUCT_ID = "selectedProductId"
        private const val KEY_GSI_ACCOUNT = "gsiAccount"
        private const val TAG_USER_ACCOUNT = "UserAccount"
        private const val TAG_OTHER_ACCOUNT = "OtherAccount"

        /**
         * ISO 8601 duration designators for year, month, week and day, shared by formatPeriod and
         * buildSubDetail.
         */
        private const val Y = "Y"
        private const val M = "M"
        private const val W = "W"
        private const val D = "D"

        private const val ONE = "1"

        /**
         * Milliseconds used by GetSubsDetailTask while it waits for the billing connection.
         */
        private const val TIMEOUT_MS = 5000
        private const val SLEEP_MS = 100
        private const val SPLIT_CHAR = ","

        @JvmStatic
        fun showSubscription(a: Activity, strProductIds: String?, gsiAccount: GoogleSignInAccount?) {
            // Empty ids are refused here, so this entry point always leads to the product list.
            if (!Utilities.isNullorEmpty(strProductIds)) showDialog(a, strProductIds, gsiAccount)
            else Log.e(TAG, "Cannot show dialog, product ids null or empty")
        }

        fun showUser(a: Activity, gsiAccount: GoogleSignInAccount) {
            // Null ids make onCreateDialog build the account-only view.
            showDialog(a, null, gsiAccount)
        }

        private fun showDialog(a: Activity, strProductIds: String?, gsiAccount: GoogleSignInAccount?) {
            try {
                val fragmentManager: FragmentManager
                val newFragment = SwGDialogFragment()

                val args = Bundle()
                args.putString(KEY_PRODUCT_IDS, strProductIds)
                args.putParcelable(KEY_GSI_ACCOUNT, gsiAccount)

                newFragment.arguments = args

                // Only AppCompatActivity provides supportFragmentManager; any other activity gets
                // a log entry and no dialog.
                if (a is AppCompatActivity) {
                    fragmentManager = a.supportFragmentManager
                    newFragment.show(fragmentManager, TAG)
                } else {
                    Log.e(TAG, "Activity must inherit AppCompatActivity")
                }
            } catch (se: java.lang.IllegalStateException) {
                Log.e(TAG, "showDialog(): " + se.message)
            }
        }

        // Turns an ISO 8601 period (e.g. P1M) into readable Spanish text
        private fun formatPeriod(period: String, pReplacement: String): String {
            // Each index is the position of a unit letter, and the character just before it
            // decides singular or plural. For example, "P1Y2M" marks Y singular ("1") and M plural
            // ("2"), which gives the prefix, then "  1 año  2 meses  ".
            val indexY = period.indexOf(Y)
            val indexM = period.indexOf(M)
            val indexW = period.indexOf(W)
            val indexD = period.indexOf(D)

            val first = ONE == if (indexY > 0) period.substring(indexY - 1, indexY) else ""
            val first1 = ONE == if (indexM > 0) period.substring(indexM - 1, indexM) else ""
            val first2 = ONE == if (indexW > 0) period.substring(indexW - 1, indexW) else ""
            val first3 = ONE == if (indexD > 0) period.substring(indexD - 1, indexD) else ""

            // P is replaced first. None of the Spanish unit words added later contain Y, M, W or D
            // in upper case, so later replacements never hit text that was already inserted.
            var formattedPeriod = period.replace("P", "$pReplacement ")
            formattedPeriod = formattedPeriod.replace(Y, if (first) " año  " else " años  ")
            formattedPeriod = formattedPeriod.replace(M, if (first1) " mes  " else " meses  ")
            formattedPeriod = formattedPeriod.replace(W, if (first2) " semana  " else " semanas  ")
            formattedPeriod = formattedPeriod.replace(D, if (first3) " día  " else " días  ")

            return formattedPeriod
        }
    }
}
