/*
 * Describes a block's size in rows and columns, with an optional tree of child blocks and an
 * orientation. The companion maps between a size and a small block code in both directions.
 * getCodeBySize packs the two spans and looks them up, and getInfoByCode builds a BlockInfo from a
 * code.
 */
package com.tallevel.sociales.objects

class BlockInfo {
    var rows: Int
    var cols: Int
    var orientation = 0
    var childs: MutableList<BlockInfo>? = null

    internal constructor(rows: Int, cols: Int) {
        this.rows = rows
        this.cols = cols
    }

    constructor() {
        rows = 0
        cols = 0
    }

    /**
     * True only when the child list exists and is not empty.
     */
    fun hasChilds(): Boolean {
        return childs != null && childs!!.size > 0
    }

    /**
     * Creates the child list the first time a child is added.
     */
    fun addChild(child: BlockInfo) {
        if (childs == null)
            childs = ArrayList()
        childs!!.add(child)
    }

    fun print(space: String) {
        if (hasChilds())
            for (i in childs!!.indices) {
                childs!![i].print("$space\t")
            }
    }

    companion object {
        const val tAG = "BlockInfo"
        const val HORIZONTAL = 2
        const val VERTICAL = 1
        // Size is packed as (rows << 4) | cols
        fun getCodeBySize(rowSpan: Int, colSpan: Int): Int {
            // Each span has to fit in four bits for the packing to work. For example, rowSpan 2
            // and colSpan 3 give 0x23, which returns code 7. Any size not listed, 1x1 included,
            // returns 1.
            val size = (rowSpan shl 4) or colSpan
            when (size) {
                0x12 -> return 2
                0x21 -> return 3
                0x10 -> return 5
                0x13 -> return 4
                0x22 -> return 6
                0x23 -> return 7
                0x32 -> return 8
            }
            return 1
        }

        /**
         * Any code not listed, 1 included, gives a 1x1 BlockInfo. For codes 2 to 8 this reverses
         * getCodeBySize.
         */
        fun getInfoByCode(blockCode: Int): BlockInfo {
            var rows = 1
            var cols = 1
            when (blockCode) {
                2 -> {
                    rows = 1
                    cols = 2
                }
                3 -> {
                    rows = 2
                    cols = 1
                }
                4 -> {
                    rows = 1
                    cols = 3
                }
                5 -> {
                    rows = 1
                    // Code 5 comes from size 0x10, which is one row and zero columns, so it maps
                    // back to 1 row and 0 columns.
                    cols = 0
                }
                6 -> {
                    rows = 2
                    cols = 2
                }
                7 -> {
                    rows = 2
                    cols = 3
                }
                8 -> {
                    rows = 3
                    cols = 2
                }
            }
            return BlockInfo(rows, cols)
        }
    }
}
