/*
 * Shows one page of a printed section by hosting ImpresaPaginaFragment, built from the section,
 * position and section id that open() puts in the launch Intent. On first creation onCreate reads
 * those extras, stores the position in the fragment's shared selectedPosition and adds the
 * fragment. After recreation the fragment manager restores the fragment, and only isLibre is
 * recovered, from the Bundle that onSaveInstanceState fills.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.sociales.R
import com.tallevel.sociales.fragments.ImpresaPaginaFragment
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.SeccionImpresa

class ImpresaPaginaActivity : ParentActivity() {

    private var isLibre: Boolean = false
    private var position: Int = 0
    private var seccionImpresa: SeccionImpresa? = null
    private var idSeccion: String? = null
    private var articuloGaleria: ArticuloGaleria? = null

    /**
     * Reads the extras written by open(); with no extras the fields keep their defaults of
     * position 0 and null section and id.
     */
    private fun takeExtras() {
        intent.extras?.let {
            position          = it.getInt(KEY_POSITION)
            seccionImpresa    = it.getSerializable(KEY_SECCION_IMPRESA) as SeccionImpresa?
            idSeccion         = it.getString(KEY_ID_SECCION)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impresa_pagina)

        savedInstanceState ?: run {
            takeExtras()
            supportFragmentManager.beginTransaction().run {
                // Stored in the fragment's companion-level field before the transaction commits,
                // so it is shared by every instance rather than passed to one fragment.
                ImpresaPaginaFragment.selectedPosition = position
                replace(
                    R.id.impresa_container,
                    ImpresaPaginaFragment.getInstance(seccionImpresa, position, idSeccion),
                    "ImpresaPaginaFragment"
                )
                commit()
            }
        }

        // On first creation this comes from the section's libre flag, or false if the section is
        // null. On recreation takeExtras is skipped, so seccionImpresa is null and the value saved
        // in onSaveInstanceState is used.
        isLibre = seccionImpresa?.libre ?: (savedInstanceState?.getBoolean(KEY_IS_LIBRE) ?: false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putBoolean(KEY_IS_LIBRE, isLibre)
        }
        super.onSaveInstanceState(outState)
    }

    companion object {
        private val TAG = "ImpresaPaginaActivity"
        /**
         * Each key evaluates to a plain string with the IPA. prefix, for example IPA.key_position.
         */
        const val KEY_POSITION            = "IPA.${"key_position"}"
        const val KEY_ROTATE_IMAGE        = "IPA.${"key_rotate_image"}"
        const val KEY_SECCION_IMPRESA     = "IPA.${"key_seccion_impresa"}"
        const val KEY_ID_SECCION          = "IPA.${"key_id_seccion"}"
        const val KEY_ARTICULO_GALERIA    = "IPA.${"key_articulo_galeria"}"
        const val KEY_IS_LIBRE            = "IPA.${"is_libre"}"


        fun open(context: Context?, seccionImpresa: SeccionImpresa?, position: Int, idSeccion: String?) {
            val intent = Intent(context, ImpresaPaginaActivity::class.java).apply {
                putExtra(KEY_SECCION_IMPRESA, seccionImpresa)
                putExtra(KEY_POSITION, position)
                putExtra(KEY_ID_SECCION, idSeccion)
            }
            // The context must be non-null here; a null context throws NullPointerException before
            // the activity starts.
            context!!.startActivity(intent)
        }

    }

    /**
     * Builds the close behavior from mExpContentId and mExpOpenByDef, neither of which is set in
     * this class.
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
