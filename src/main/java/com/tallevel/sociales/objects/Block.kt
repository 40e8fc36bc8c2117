/*
 * Groups item indexes into one layout block that has a row and column span. The first index added
 * is not kept in index; that field is set separately.
 */
package com.tallevel.sociales.objects

internal class Block {
    var blockCode = 0
    var index = 0 // main index
    val lstIndex: MutableList<Int> = ArrayList()
    var rowSpan = 1
    var colSpan = 1
    private val sbCode = StringBuilder()
    /**
     * Uses a linear scan to skip an index already present. For example, adding (3, 2), then (5,
     * 4), then (3, 7) gives lstIndex [3, 5] and intCode 24.
     */
    fun addIndexAndCode(newIndex: Int, code: Int) {
        for (oldItem in lstIndex)
            if (oldItem == newIndex)
                return
        lstIndex.add(newIndex)
        sbCode.append(code)
    }

    /**
     * Parses the appended codes as one decimal number. It throws NumberFormatException when no
     * code has been added yet or when the digits go beyond Int range.
     */
    val intCode: Int
        get() = sbCode.toString().toInt()

    fun increaseColSpan() {
        colSpan++
    }

    /**
     * Keeps a trailing comma, for example "Block 1x2: items[3,5,]".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Block ")
        sb.append(rowSpan)
        sb.append("x")
        sb.append(colSpan)
        sb.append(": items[")
        for (index in lstIndex) {
            sb.append(index)
            sb.append(",")
        }
        sb.append("]")
        return sb.toString()
    }
}
