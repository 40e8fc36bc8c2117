/*
 * Holds per-item grid layout data for a hub: a position and a size code kept separately for one to
 * five columns, plus style and colors. The constructor presets every per-column size to the 1xN
 * code and a fixed style for four content types. Callers get a cell's span for a column count
 * through getColSpanByCols and getRowSpanByCols. These map the stored size code to a compound
 * value whose low four bits are the column span and whose high four bits are the row span.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.utils.Utils
import java.io.Serializable

class HubInfo(contentType: Int) : Serializable {
    var color : String? = null
    var textColor : String?  = null
    var index : Int = 0
    // El pos indica la posicion en el Hub del objeto. Ya sea un grupo, o persona
    // (Esto solamente aplica para pos=1, osease hubs en una columna)
    var pos = -1

    // Aqui se guardan hasta 5 size's diferentes dependiendo del numero de columnas.
    // Por default, cada uno esta inicializado a 1
    var size = 1
    /**
     * sizeA to sizeD hold size codes for 2 to 5 columns, read by getSizeByCols; setAllSizes
     * overwrites all four at once.
     */
    var sizeA = 1
    var sizeB = 1
    var sizeC = 1
    var sizeD = 1

    /**
     * posA to posD hold positions for 2 to 5 columns, while pos serves the one-column case in
     * getPosByCols.
     */
    var posA = 0
    var posB = 0
    var posC = 0
    var posD = 0

    var styleId : Int = 104

    var style : Style? = null
    var styleName : String? = null
    var borderColor : String = COLOR_WHITE
        set(borderColor) {
            if (!Utils.isNullorEmpty(borderColor)) {
                field = borderColor
            }
        }

    /**
     * Content types other than the four below keep size code 1 for every column count and styleId
     * 104.
     */
    init {
        when (contentType) {
            ArticuloBase.TIPO_AIR -> {
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_AIR
            }
            ArticuloBase.TIPO_RIEL_TOPCINCO -> {
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_TOPCINCO
            }
            ArticuloBase.TIPO_HEADER -> {
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_HEADER
            }
            ArticuloBase.TIPO_RIEL -> {
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_RIEL
            }
        }
    }

    /**
     * A column count outside 1 to 5 logs a warning and falls back to pos.
     */
    fun getPosByCols(cols: Int) : Int {
        return when (cols) {
            1 -> pos
            2 -> posA
            3 -> posB
            4 -> posC
            5 -> posD
            else -> {
                Log.w(TAG, "getPosByCols(): unknown cols: $cols, using default pos")
                pos
            }
        }
    }

    /**
     * Any column count other than 2 to 5 logs a warning and yields size code 1, which
     * getCompoundSize maps to 1x1.
     */
    fun getSizeByCols(cols: Int) : Int {
        return when (cols) {
            2 -> sizeA
            3 -> sizeB
            4 -> sizeC
            5 -> sizeD
            else -> {
                Log.w(TAG, "getSizeByCols(): unknown cols: $cols, using default size")
                1
            }
        }
    }

    /**
     * Example: with sizeB = 2 and cols = 3, the compound size is 18 (0x12), so the column span is
     * 18 and 0x0F = 2 and the row span is (18 and 0xF0) shr 4 = 1.
     */
    fun getColSpanByCols(cols: Int): Int {
        return getColSpan(getCompoundSizeByCols(cols))
    }

    fun getRowSpanByCols(cols: Int): Int {
        return getRowSpan(getCompoundSizeByCols(cols))
    }

    private fun getCompoundSizeByCols(cols: Int): Int {
        val size = getSizeByCols(cols)
        return getCompoundSize(size)
    }

    /**
     * Sets the four per-column size codes and leaves size unchanged.
     */
    fun setAllSizes(size: Int) {
        sizeD = size
        this.sizeC = size
        this.sizeB = size
        this.sizeA = size
    }

    fun setAllPos(pos: Int) {
        this.posD = pos
        this.posC = pos
        this.posB = pos
        this.posA = pos
        this.pos = pos
    }

    /**
     * The comparison ignores case, so "#ffffff" also counts as no custom color.
     */
    fun hasCustomBkgColor(): Boolean {
        return !COLOR_WHITE.equals(borderColor, ignoreCase = true)
    }

    companion object {
        private const val TAG = "HubInfo"
        private const val ID_SIZE_1xN = 5

        const val ID_STYLE_AIR = 1
        const val ID_STYLE_TOPCINCO = 90
        const val ID_STYLE_HEADER = 10
        const val ID_STYLE_RIEL = 140
        const val ID_STYLE_INCLUDE = 150

        /**
         * Compound sizes pack the row span into bits 4 to 7 and the column span into bits 0 to 3.
         */
        private const val COL_MASK = 0x0F
        private const val ROW_MASK = 0xF0
        private const val COLOR_WHITE = "#FFFFFF"

        private const val SIZE_1x1 = 17
        private const val SIZE_1x2 = 18
        private const val SIZE_1x3 = 19
        private const val SIZE_2x1 = 33
        private const val SIZE_2x2 = 34
        private const val SIZE_2x3 = 35
        private const val SIZE_3x2 = 50
        /**
         * With these masks, SIZE_1xN gives a row span of 1 and a column span of 0.
         */
        private const val SIZE_1xN = 16


        /**
         * Maps the 1-based size codes kept in the size fields to compound values; an unknown code
         * logs a warning and becomes 1x1.
         */
        fun getCompoundSize(idSize: Int): Int {
            return when (idSize) {
                1 -> SIZE_1x1
                2 -> SIZE_1x2
                3 -> SIZE_2x1
                4 -> SIZE_1x3
                5 -> SIZE_1xN
                6 -> SIZE_2x2
                7 -> SIZE_2x3
                8 -> SIZE_3x2
                else -> {
                    Log.w(
                        TAG,
                        "getCompoundSize(): unknown idSize: $idSize, using default size 1x1"
                    )
                    SIZE_1x1
                }
            }
        }

        fun getColSpan(compoundSize: Int): Int {
            return compoundSize and COL_MASK
        }

        fun getRowSpan(compoundSize: Int): Int {
            return (compoundSize and ROW_MASK) shr 4
        }

    }
}
