/*
 * Hosts ComposerEmailFragment to compose an invitation email. The fragment gets three subject-line
 * labels from string resources, a single recipient taken from the email_contacto config value, and
 * a fixed subject text. The fragment is added only on first creation, while a statistics event is
 * sent on every onCreate. open() passes the is_libre string, which onCreate reads back into
 * isLibre.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton

import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.sociales.R
import com.tallevel.sociales.fragments.ComposerEmailFragment
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils

class InvitanosActivity : ParentActivity() {
    private var isLibre: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitanos)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }

        val listaAsuntos = listOf(
            getString(R.string.tvTipoEvento),
            getString(R.string.tvResponsable),
            getString(R.string.tvTelefono)
        )
        // Wrapped in a one-element list because the fragment takes a list of recipients.
        val emails: List<String> = listOf(Utils.getDataManager(applicationContext).getConfig("email_contacto"))
        val asunto = getString(R.string.tvSubjectTxt)
        isLibre = intent.getStringExtra(KEY_IS_LIBRE)

        // After recreation the fragment manager restores the existing fragment, so replacing it
        // again is skipped.
        savedInstanceState ?: run {
            supportFragmentManager.beginTransaction().run {
                replace(R.id.invitanos_container, ComposerEmailFragment.getInstance(listaAsuntos.toList(), emails, asunto))
                commit()
            }
        }

        // Runs on every creation, including after rotation, because it sits outside the
        // savedInstanceState check.
        Utils.sendInfostats(applicationContext, "126", "DesarrolloMovil_36", null, false, InfoStats3.getEdicion(
            applicationContext
        ))
    }

    companion object {
        private const val KEY_IS_LIBRE = "is_libre"
        fun open(ctx: Context, isLibre: String?) {
            ctx.run {
                startActivity(Intent(ctx, InvitanosActivity::class.java).apply {
                    putExtra(KEY_IS_LIBRE, isLibre)
                })
            }
        }
    }

    /**
     * Uses the same close behavior as the other activities, built from mExpContentId and
     * mExpOpenByDef.
     */
    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior
            .build(1)
            .moduleExperience(
                mExpContentId,
                mExpOpenByDef
            )
    }
}
