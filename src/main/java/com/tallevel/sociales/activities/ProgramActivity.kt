/*
 * Hosts a single PortadaFragment, built from a front-page id and feed URL that open passes as
 * intent extras. The fragment is added only on first creation. On recreation the fragment manager
 * restores the existing fragment, and adding it again would stack a duplicate.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.sociales.R
import com.tallevel.sociales.fragments.PortadaFragment

class ProgramActivity : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_program)

        // Either extra is null when the caller passed null to open, and the value is handed to the
        // fragment unchanged.
        val idPortada = intent.getStringExtra(KEY_ID_PORTADA)
        val feedUrl = intent.getStringExtra(KEY_FEED_URL)

        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val tr = fm.beginTransaction()
            tr.replace(
                R.id.program_main_container, PortadaFragment.getInstance(idPortada, feedUrl)
            )
            tr.commit()

        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(1)
            .moduleExperience(mExpContentId, mExpOpenByDef)
    }

    companion object {
        private const val KEY_ID_PORTADA = "idPortada"
        private const val KEY_FEED_URL = "feedUrl"

        @JvmStatic
        fun open(ctx: Context, id: String?, feedUrl: String?) {
            val intent = Intent(ctx, ProgramActivity::class.java)
            intent.putExtra(KEY_ID_PORTADA, id)
            intent.putExtra(KEY_FEED_URL, feedUrl)
            ctx.startActivity(intent)
        }
    }
}
