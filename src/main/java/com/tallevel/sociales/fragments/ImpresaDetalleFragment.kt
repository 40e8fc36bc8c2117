/*
 * Shows one printed article: title, author, date, page thumbnail and body, with HTML tables split
 * out into horizontally scrolling blocks. The article and its pager position are handed to the
 * view model in onCreateView, and the fragment keeps working from the view model's copy. onResume
 * calls setView, which applies night mode and font size, then lays out the body. The body is laid
 * out either at once or, when a thumbnail exists, only after Picasso has loaded it. A separate
 * over-scroll height resizes a spacer view, and setView reapplies it on every rebuild.
 */
package com.tallevel.sociales.fragments

import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.tallevel.sociales.R
import com.tallevel.sociales.interfaces.OnOverScrollChangedListener
import com.tallevel.sociales.objects.ImpresaArticulo
import com.tallevel.sociales.utils.HTMLCustom.tableFromHtml
import com.tallevel.sociales.utils.Prefs.getFontSize
import com.tallevel.sociales.utils.Prefs.getNightMode
import com.tallevel.sociales.utils.Utils.LOCALE_MX
import com.tallevel.sociales.utils.Utils.flowText
import com.tallevel.sociales.utils.Utils.fromHtml
import com.tallevel.sociales.utils.Utils.isNullOrEmpty
import com.tallevel.sociales.viewmodels.ImpresaDetalleFragmentViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Muestra un artículo Impreso
 */

class ImpresaDetalleFragment : Fragment() {
    /**
     * Pager position, set by getNewInstance and passed to the view model factory, then replaced
     * with the view model's position in onCreateView.
     */
    private var _id = 0
    /**
     * Article shown; when null, setView pops the back stack instead of drawing.
     */
    private var articulo: ImpresaArticulo? = null
    /**
     * Height applied to the ImpresaDetalle_lyt_air spacer, kept here so setView can reapply it
     * every time the screen is rebuilt.
     */
    private var overScroll = 0
    private var overScrollListener: OnOverScrollChangedListener? = null
    private var viewModel: ImpresaDetalleFragmentViewModel? = null

    /**
     * Creates the listener only once and returns that same instance on every later call; its
     * callback stores the height and, if the view exists, resizes the spacer and requests layout
     * so the change shows at once.
     */
    fun getOverScrollListener(): OnOverScrollChangedListener? {
        if (overScrollListener == null) overScrollListener =
            object : OnOverScrollChangedListener { override fun onOverScrollChanged(height: Int) { overScroll = height
                view?.let {
                    it.findViewById<View>(R.id.ImpresaDetalle_lyt_air).run {
                        layoutParams.height = overScroll
                        requestLayout()
                    }
                }
            } }
        return overScrollListener
    }

    /**
     * Stores the height and, when the view exists, writes it into the spacer's layout params;
     * unlike the listener it does not call requestLayout.
     */
    fun setOverScroll(value: Int) {
        overScroll = value
        view?.run {
            findViewById<View>(R.id.ImpresaDetalle_lyt_air).layoutParams.height = overScroll
        }
    }

    /**
     * White text on black when the night-mode preference is on, black on white otherwise, applied
     * to the four TEXT_VIEWS and the root; it reads requireView(), so it must run only while the
     * view exists.
     */
    private fun setNightMode(view: View?) {
        val c = requireView().context
        val nightMode = getNightMode(c)
        val textColor = if (nightMode) Color.WHITE else Color.BLACK
        val bkColor = if (nightMode) Color.BLACK else Color.WHITE
        for (i in TEXT_VIEWS) {
            (requireView().findViewById<View>(i) as TextView).setTextColor(textColor)
        }
        requireView().setBackgroundColor(bkColor)
    }


    /**
     * Scales the preferred size per view: title ×1.6, author and date ×1.0, content unscaled; e.g.
     * a preference of 16 gives a 25.6 dip title. Does nothing for a null view.
     */
    private fun updateFontSize(view: View?) {
        if (view != null) {
            val c = view.context
            val size = getFontSize(c)
            (view.findViewById<TextView>(R.id.ImpresaDetalle_txt_titulo)).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                size * FNT_TITLE
            )
            view.findViewById<TextView>(R.id.ImpresaDetalle_txt_autor).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                size * FNT_AUTHOR
            )
            view.findViewById<TextView>(R.id.ImpresaDetalle_txt_fecha).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                size * FNT_AUTHOR
            )
            view.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                size
            )
        }
    }

    private fun setView(root: View?) {
        articulo?.let {
            setNightMode(root)
            // The view is assumed present, as it is in onResume once onCreateView has returned
            // one.
            val txtTitulo = root!!.findViewById<TextView>(R.id.ImpresaDetalle_txt_titulo)
            txtTitulo.text = it.titulo

            val txtCont = root.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
            // The HTML-rendered body is set right away, so text is visible before setTextContent
            // runs and stays as-is if the thumbnail fails to load.
            txtCont.text = fromHtml(it.contenido)
            txtCont.visibility = View.VISIBLE

            val txtAuthor = root.findViewById<TextView>(R.id.ImpresaDetalle_txt_autor)
            // Author and date use GONE when empty, so they take no space.
            if (!isNullOrEmpty(it.autor)) {
                txtAuthor.text = it.autor
                txtAuthor.visibility = View.VISIBLE
            } else txtAuthor.visibility = View.GONE

            val txtFecha = root.findViewById<TextView>(R.id.ImpresaDetalle_txt_fecha)
            if (!isNullOrEmpty(it.fechaHora)) {
                txtFecha.text = it.fechaHora
                txtFecha.visibility = View.VISIBLE
            } else txtFecha.visibility = View.GONE

            val imgPage = root.findViewById<ImageView>(R.id.ImpresaDetalle_img_pagina)
            // Without a thumbnail there is no image to load, so the content is laid out at once.
            if (isNullOrEmpty(it.thumbnailUrl)) setTextContent(root)
            else setImage(imgPage, it.thumbnailUrl!!)

            updateFontSize(root)

            // The let block ends with this non-null view, so the elvis branch below runs only when
            // articulo is null.
            val layout: View = root.findViewById(R.id.ImpresaDetalle_lyt_air)
            layout.layoutParams.height = overScroll
            layout
        }?: run {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Picks table layout or plain flow; the tag check lowercases with LOCALE_MX, so it matches any
     * letter case.
     */
    private fun setTextContent(mainView: View?) {
        mainView?.let {
            if (articulo!!.contenido?.lowercase(LOCALE_MX!!)!!.contains("<table")) {
                //Content con TABLE
                val context = mainView.context
                // This scope is not tied to the fragment lifecycle, which is why the block
                // re-reads view after the 250 ms wait and skips the work if it is gone.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(250)
                    //Aseguramos que aún estamos en la vista
                    view?.let { vRoot ->
                        val fontSize = getFontSize(context)
                        // One TableLayout per table in the HTML, which createViewForTable consumes
                        // in order.
                        val tableLayouts = tableFromHtml(
                            context,
                            articulo!!.contenido,
                            fontSize
                        )
                        createViewForTable(
                            articulo!!.contenido!!,
                            tableLayouts,
                            vRoot.findViewById(R.id.ImpresaDetalle_txt_contenido),
                            vRoot,
                            fontSize
                        )
                    }
                }
            } else {
                //Flujo de texto
                val txtCont = it.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
                val imgPage = it.findViewById<View>(R.id.ImpresaDetalle_img_pagina)
                // Without tables, the HTML becomes a plain string and is flowed with the page
                // image into the content TextView.
                flowText(
                    it.context, fromHtml(articulo!!.contenido).toString(), imgPage, txtCont
                )
            }
        }
    }

    /**
     * Arma la imagen con Picasso
     * @param img vista donde mostrara la imagen
     * @param url url de la imagen
     */
    private fun setImage(img: ImageView, url: String) {
        // Spinner used as Picasso's placeholder; start() makes it animate until the image replaces
        // it.
        val circularProgressDrawable = CircularProgressDrawable(requireContext())
        circularProgressDrawable.apply {
            strokeWidth = 5f
            centerRadius = 30f
            setColorSchemeColors(Color.WHITE) // here I set its color
            start()
        }
        Picasso.get()
            .load(url)
            .placeholder(circularProgressDrawable)
            .noFade()
            .into(img, object : Callback {
                override fun onSuccess() {
                    // The body is laid out only once the image is in place; the current view is
                    // passed, and setTextContent does nothing if it is null.
                    setTextContent(view)
                }

                override fun onError(e: Exception) {
                    // On failure only a toast appears; setTextContent is not called, so the body
                    // keeps the text from setView.
                    context?.let { c -> Toast.makeText(c, "Error", Toast.LENGTH_SHORT).show() }
                }
            })
    }

    /**
     * Arma la vista para el artículo con TABLE
     * content: Lista de los TABLE que se deben agregar a la vista
     * ftv: Mismo textView para el flowText
     */
    private fun createViewForTable(
        articuloContenido: String, content: List<TableLayout?>?,
        ftv: TextView, vRoot: View, fontSize: Float
    ) {
        // Splits on uppercase <TABLE tags into leading text, tables in HorizontalScrollViews, and
        // text between them. content must hold at least as many tables as there are tags, in the
        // same order. index counts the tables used.
        var articuloContenido = articuloContenido
        var index = 0
        var first: String? = null
        var last: String? = null
        val mParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        //Mostramos la nota con un Bandeo lateral
        val lytTables = vRoot.findViewById<LinearLayout>(R.id.ImpresaDetalle_lyt_tables)
        // Cleared first because setView runs on every resume; without this, texts and tables would
        // be added again each time.
        lytTables.removeAllViews()
        val textColor = if (getNightMode(vRoot.context)) Color.WHITE else Color.BLACK
        // Only the uppercase tag is matched; when absent, first stays null and the whole body is
        // flowed in ftv with nothing added to lytTables.
        if (articuloContenido.contains("<TABLE")) {
            var y = articuloContenido.indexOf("<TABLE")
            // Text before the first table; e.g. for "Hola<TABLE>…" y is 4 and token is "Hola",
            // which is under 150 characters and so gets its own TextView above the table.
            var token = articuloContenido.substring(0, y)

            //Si hay texto <150 caracteres, primero mostramos la nota bandeada
            if (token.length < 150) {
                val tv = TextView(vRoot.context)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                tv.setPadding(0, 0, 15, 0)
                tv.setTextColor(textColor)
                tv.text = fromHtml(token)
                lytTables.addView(tv)
                ftv.visibility = View.GONE
                // Emptied so first becomes "" and flowText gets no text, since the short lead-in
                // is already shown.
                token = ""
            }
            first = token

            //Añadimos la tabla
            val hsv = HorizontalScrollView(vRoot.context)
            hsv.layoutParams = mParams
            // First table from content; index becomes 1.
            hsv.addView(content!![index++])
            // 70 pixels below each table separate it from the following text.
            hsv.setPadding(0, 0, 0, 70)
            lytTables.addView(hsv)

            //Tomamos el texto para bandear
            y = articuloContenido.indexOf("</TABLE") + 8
            last = articuloContenido.substring(y)
        }

        //Flujo de texto
        articuloContenido = if (first != null) first else articuloContenido
        // Flows first (a lead-in of 150 or more characters, or "" after a short one) or, with no
        // table found, the whole body.
        flowText(
            vRoot.context, fromHtml(articuloContenido).toString(),
            vRoot.findViewById(R.id.ImpresaDetalle_img_pagina), ftv
        )

        //Si tiene texto después de la tabla, mostramos en vista SCROLL
        if (last != null) {
            // Each pass shows the text before the next table, that table, then cuts last after its
            // closing tag; it repeats while a closing tag remains. E.g. last "a<TABLE>x</TABLE>b":
            // "a" is added, table index 1 follows, last becomes "b", which has no table, so it is
            // added as the final TextView and the loop ends.
            do {
                //Si viene más de una tabla
                val tv = TextView(vRoot.context)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                tv.setPadding(0, 0, 15, 0)
                tv.setTextColor(textColor)
                // Lets links inside the rendered HTML be tapped.
                tv.movementMethod = LinkMovementMethod.getInstance()

                //Mostramos tabla
                var y = last!!.indexOf("<TABLE")
                if (y != -1) {
                    val token = last.substring(0, y)
                    // Parsed as HTML only when it contains '<'; otherwise the raw string is shown.
                    tv.text = if (token.contains("<")) fromHtml(token) else token
                    lytTables.addView(tv)

                    val hsv = HorizontalScrollView(vRoot.context)
                    hsv.layoutParams = mParams
                    hsv.addView(content!![index++])
                    hsv.setPadding(0, 0, 0, 70)
                    lytTables.addView(hsv)

                    //Tomamos el texto para bandear
                    y = last.indexOf("</TABLE") + 8
                    last = last.substring(y)

                    //Si ya no viene ninguna tabla más mostramos el texto
                    if (!last.contains("<TABLE")) {
                        val tvL = TextView(vRoot.context)
                        tvL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                        tvL.setPadding(0, 0, 15, 0)
                        tvL.setTextColor(textColor)
                        tvL.movementMethod = LinkMovementMethod.getInstance()
                        tvL.text = if (last.contains("<")) fromHtml(last) else last
                        lytTables.addView(tvL)
                    }
                } else //Solo mostramos el texto
                {
                    // No further table: the remaining text is shown as one TextView.
                    tv.text = if (last.contains("<")) fromHtml(last) else last
                    lytTables.addView(tv)
                }
            } while (last!!.contains("</TABLE"))
        }
    }

    /**
     * A ViewModelProvider scoped to this fragment returns the existing view model when one is
     * held, so the factory arguments matter only when it is first created.
     */
    private fun initViewModel() {
        viewModel = ViewModelProvider(
            this,
            ImpresaDetalleFragmentViewModel.Factory(_id, articulo)
        )[ImpresaDetalleFragmentViewModel::class.java]
    }

    // **************************************************************//
    // *********************** FRAGMENT METHODS ********************** //
    // **************************************************************//
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view model must exist before its values are read; the fields are then overwritten
        // from it, so both keep the view model's values even when a recreated fragment starts with
        // defaults.
        initViewModel()
        _id = viewModel!!.position
        articulo = viewModel!!.articulo
        return inflater.inflate(R.layout.fragment_impresa_detalle, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the whole screen on every resume, so night-mode and font-size preferences
        // changed elsewhere take effect here.
        setView(view)
    }

    companion object {
        val KEY = "ImpresaArticulo_data"
        val KEY_INDEX = "ImpresaArticulo_data_index"

        /**
         * Var con los tamaños de los diferentes TextViews que maneja el fragment
         */
        private const val FNT_TITLE = 1.6f
        private const val FNT_AUTHOR = 1.0f

        /**
         * Array con las diversar vistas que se actualizan en el NightMode
         */
        private val TEXT_VIEWS = intArrayOf(
            R.id.ImpresaDetalle_txt_titulo, R.id.ImpresaDetalle_txt_contenido,
            R.id.ImpresaDetalle_txt_autor, R.id.ImpresaDetalle_txt_fecha
        )

        /**
         * Generador del fragmento ImpresaDetalleFragment
         * @param articulo artículo que se mostrará
         * @param position posición en la vista de su ViewPage
         * @return Fragment
         */
        fun getNewInstance(articulo: ImpresaArticulo?, position: Int): ImpresaDetalleFragment {
            // The fields are set directly rather than through arguments; onCreateView passes them
            // on to the view model factory.
            val fragment = ImpresaDetalleFragment()
            fragment._id = position
            fragment.articulo = articulo
            return fragment
        }
    }
}
