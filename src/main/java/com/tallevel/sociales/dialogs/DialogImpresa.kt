/*
 * A progress dialog that, once shown, downloads the pages of one print-edition section, saves them
 * and opens the page viewer on that section. onStart picks the section by index from the group and
 * builds the download address from the "url_impresa" setting, the section's publication date and
 * its directory. It hands the `seccion` field to the parser and reads the pages back from that
 * field in the listener. onStop sets that field to null, so a download that finishes after the
 * dialog stops skips all work and only dismisses.
 */
package com.tallevel.sociales.dialogs

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.activities.ImpresaPaginaActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.GrupoImpresa
import com.tallevel.sociales.objects.SeccionImpresa
import com.tallevel.sociales.parser.SeccionImpresaParser
import com.tallevel.sociales.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogImpresa : ProgressDialog {
    private var seccion: SeccionImpresa? = SeccionImpresa()
    private var g: GrupoImpresa?
    private var nombre: String? = null
    private var actualSection = 0

    constructor(context: Context?) : super(context) {
        // With this constructor `actualSection` stays 0, so the first section of the stored group
        // is downloaded.
        g = Utils.getGrupoImpresa()
    }

    constructor(context: Context?, index: Int, grupo: GrupoImpresa) : super(context) {
        actualSection = index
        g = grupo
    }

    override fun onStart() {
        CoroutineScope(Dispatchers.Main).launch {
            MainActivity.instance.hideSlider()
        }

        // When the group has sections, `actualSection` must be a valid index into them; with no
        // sections, an empty section supplies the address parts.
        val sec: SeccionImpresa = if (!Utilities.isNullorEmptyList(g?.secciones)) {
            g!!.secciones!![actualSection]
        } else {
            SeccionImpresa()
        }

        nombre = sec.display
        val idWS = sec.id
        val seccionImpresa = sec
        // The section id becomes the storage key for the saved pages; a null id becomes an empty
        // key.
        val idKey = (if (idWS != null) idWS else "")

        Net.downloadJSON(
            Utils.getDataManager(context).getConfig("url_impresa") +
                    sec.fechaPub + "/" + sec.directorio + ".gz", null,
            SeccionImpresaParser(seccion), object : DownloadListener {
                override fun onXMLReady(success: Boolean) {
                    // `seccion` is null here only when onStop ran before the download finished;
                    // then just the dismiss below runs.
                    if (seccion != null) {
                        if (!Utilities.isNullorEmptyList(seccion?.paginas)) {
                            // The pages are copied onto the chosen section so that the viewer
                            // opened below receives them.
                            seccionImpresa.paginas = seccion!!.paginas
                            Utils.getDataManager(context)
                                .savePaginasImpresa(idKey, seccion!!.paginas)

                            val arrFotos = ArrayList<Foto>()
                            if (seccion != null) {
                                val paginas = seccion?.paginas
                                if (paginas != null) {
                                    for (i in paginas.indices) {
                                        // There is one add per page, so `arrFotos[i]` is always
                                        // this page's photo; a caption "3" becomes "Página 3".
                                        arrFotos.add(paginas[i].getFoto())
                                        arrFotos[i].pie = PAGINA + arrFotos[i].pie
                                    }
                                }
                            }

                            val arrFotosArray = arrFotos.toTypedArray()
                            ArticuloGaleria(arrFotosArray)
                            // The viewer opens at position 0, with the main activity's instance as
                            // context rather than the dialog's.
                            ImpresaPaginaActivity.open(
                                MainActivity.instance as Context, seccionImpresa,
                                0, idKey
                            )

                        } else {
                            // Reached when the download produced no pages, whether it failed or
                            // came back empty.
                            Toast.makeText(
                                context, "No se logró descargar la edición.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // Runs in every outcome, so the dialog never stays open after the callback.
                    dismiss()
                }

                override fun onImagesReady() {}
            })
        super.onStart()
    }

    override fun onStop() {
        // Any download that completes after this point finds null and does nothing but dismiss.
        seccion = null
        super.onStop()
    }

    companion object {
        private const val PAGINA = "Página "
    }
}
