/*
 * Screen that hosts GossipFragment and swaps it for a photo picker or an email composer when the
 * fragment asks. The fragment is added only on first creation and is found again by its
 * "GossipFragment" tag. onResume hands it the activity's listener and onPause clears it, so the
 * fragment can only reach the activity while the activity is resumed. Each listener callback
 * replaces the container with slide animations and a back-stack entry, so back returns to the
 * previous fragment.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.tallevel.sociales.R
import com.tallevel.sociales.fragments.ComposerEmailFragment
import com.tallevel.sociales.fragments.GossipFragment
import com.tallevel.sociales.fragments.SelectFotoFragment
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils

import kotlin.jvm.JvmStatic

class GossipActivity : AppCompatActivity() {

    private var subject: String? = null
    private var fields: List<String> = emptyList()
    private var email: List<String> = emptyList()

    private val listener = object : GossipFragment.OpenFragmentListener {
        override fun selectFoto() {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            fragmentTransaction.replace(R.id.gossip_container, SelectFotoFragment.newInstance())
            fragmentTransaction.addToBackStack("SelectFotoFragment")
            fragmentTransaction.commit()
        }

        // Builds the composer's form fields, subject and recipient on each call; these live only
        // in activity fields and are not saved across recreation.
        override fun composerEmail(context: Context) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            fields = listOf("Nombre: ", "Lugar: ")
            subject = getString(R.string.txt_gossip_asunto)

            val dataManager = Utils.getDataManager(context)
            // The recipient list holds the single address stored in config under email_cartas.
            email = listOf(dataManager.getConfig("email_cartas"))
            fragmentTransaction.replace(R.id.gossip_container, ComposerEmailFragment.getInstance(fields, email, subject))
            fragmentTransaction.addToBackStack("ComposerEmailFragment")
            fragmentTransaction.commit()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gossip)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageButton>(R.id.back).setOnClickListener({onBackPressed()})
        findViewById<TextView>(R.id.title).text = "GOSSIP"

        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.gossip_container, GossipFragment.getInstance(), "GossipFragment")
            fragmentTransaction.commit()
            // Runs the commit right away so the fragment can be found by tag when onResume runs.
            supportFragmentManager.executePendingTransactions()
        }

        // Sent on every onCreate, including recreation after a configuration change.
        Utils.sendInfostats(applicationContext, "125", "DesarrolloMovil_33", null, false, InfoStats3.getEdicion(applicationContext))
    }

    override fun onResume() {
        super.onResume()
        // The tag must match the one used when the fragment was added in onCreate.
        val gossipFragment = supportFragmentManager.findFragmentByTag("GossipFragment") as GossipFragment?

        gossipFragment?.setOpenFragmentListener(listener)
    }

    override fun onPause() {
        super.onPause()
        val gossipFragment = supportFragmentManager.findFragmentByTag("GossipFragment") as GossipFragment?

        gossipFragment?.setOpenFragmentListener(null)
    }

    companion object {
        @JvmStatic
        fun open(ctx: Context) = ctx.startActivity(Intent(ctx, GossipActivity::class.java))
    }
}
