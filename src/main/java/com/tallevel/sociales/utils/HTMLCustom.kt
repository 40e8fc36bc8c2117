/*
 * Turns each HTML table in a string into an Android TableLayout of TextViews, with one row per tr
 * and one cell per td. Three regexes nest: the table pattern isolates each table block, the row
 * pattern walks that block, and the td pattern pulls cell text out of each row. Cells holding
 * markup or entities go through Utils.fromHtml, while the others are shown as raw text. Tables
 * come back in source order, and the list is empty when none match.
 */
package com.tallevel.sociales.utils

import android.content.Context
import android.util.TypedValue
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.R
import java.util.regex.Matcher
import java.util.regex.Pattern

object HTMLCustom {

    /**
     * [\s\S]*? lets a table span lines and stops at the first closing table tag after the opening
     * one.
     */
    private val TABLE_HTML: Pattern = Pattern.compile("(<(TABLE|table).*?>)([\\s\\S]*?)(<(/TABLE|/table).*?>)")
    private val TABLE_ROW_HTML: Pattern = Pattern.compile("(<(TR|tr).*?>)((\\s*.*?\\s*>)*?)(</(TR|tr).*?>)")
    /**
     * Lookbehind and lookahead demand a bare <td> and </td>, so group() yields only the inner
     * text; <td class="x"> or a cell containing a line break is not matched.
     */
    private val TABLE_CONTENT_FOR_TD: Pattern = Pattern.compile("(?<=\\<(TD|td)\\>)(\\s*.*?\\s*)(?=\\<\\/(TD|td)\\>)")

    private val TAG = "HTMLCustom"

    /**
     * context must be non-null because of the !! below; sizeFontText is applied in sp.
     */
    fun tableFromHtml(context: Context?, htmlSource: String?, sizeFontText: Float): ArrayList<TableLayout> {
        val arrayTable = ArrayList<TableLayout>()

        // Default LayoutParams
        val lparamsRow = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        val lparamsTable = TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
            TableLayout.LayoutParams.WRAP_CONTENT)
        // These margins go to the cell TextViews, not the rows.
        lparamsRow.setMargins(2, 2, 2, 2)

        var regexMatcher = TABLE_HTML.matcher(htmlSource)

        val grisClaro = ContextCompat.getColor(context!!, R.color.grey)

        // While find table
        while (regexMatcher.find()) {
            val htmlSourceTable: String = regexMatcher.group()

            // Obtengo lineas de las tablas
            val regexMatcherRowT: Matcher = TABLE_ROW_HTML.matcher(htmlSourceTable)

            // Creo tabla vacia
            val table = TableLayout(context)

            table.layoutParams = lparamsTable
            table.setStretchAllColumns(true)
            // The grey background shows through the 2 px padding and cell margins as grid lines
            // around the white cells.
            table.setBackgroundColor(grisClaro)
            table.setPadding(2, 2, 2, 2)

            // Mientras encuentre filas
            while (regexMatcherRowT.find()) {

                val tableRow = TableRow(context)
                tableRow.layoutParams = lparamsTable
                val regexMatcherColumn: Matcher = TABLE_CONTENT_FOR_TD.matcher(regexMatcherRowT.group())

                // Obtengo columnas
                while (regexMatcherColumn.find()) {

                    val texto = TextView(context)

                    texto.layoutParams = lparamsRow
                    // As ARGB ints, -0x1 is opaque white and -0x1000000 is opaque black.
                    texto.setBackgroundColor(-0x1)
                    texto.setTextColor(-0x1000000)
                    texto.setPadding(20, 0, 40, 0)
                    texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFontText.toFloat())

                    val htmlSourceCell: String = regexMatcherColumn.group()
                    var cellText: CharSequence? = htmlSourceCell

                    // Only text containing '<' or '&' is parsed, so "a &amp; b" becomes "a & b"
                    // while "abc" stays as is.
                    if (htmlSourceCell.contains("<") || htmlSourceCell.contains("&")) {
                        cellText = Utils.fromHtml(htmlSourceCell)
                    }

                    texto.text = cellText

                    tableRow.addView(texto)
                }

                table.addView(tableRow)
            }

            arrayTable += table
        }
        // The table count is logged at error level on every call.
        Log.e(TAG, "Regex found ${arrayTable.size}")
        return arrayTable
    }
}
