/*
 * Builds a grid of block numbers from a digit code and breaks it down recursively into a BlockInfo
 * tree. The code constructor places each digit's BlockInfo footprint at the first free cell,
 * tagging its cells with that digit's 1-based index. generateInfo then cuts the grid along lines
 * that no block crosses, either between rows or between columns. It copies each strip out with
 * getSubMatrix and recurses until every piece holds a single value.
 */
package com.tallevel.sociales.objects

class Matrix {
    /**
     * Both the code constructor and setMatrix replace this array; the two-argument constructor
     * keeps it until setMatrix is called.
     */
    private var m = arrayOf(intArrayOf(2, 2), intArrayOf(3, 5), intArrayOf(4, 5))
    private var rows: Int
    private var cols: Int

    constructor(code: Int, rows: Int, cols: Int) {
        this.rows = rows
        this.cols = cols
        m = Array(rows) {
            IntArray(
                cols
            )
        }
        // Each decimal digit is a block code, and the block's cells get the digit's position plus
        // one, so 0 always means a free cell.
        val codeStr = code.toString()
        for (i in codeStr.indices) {
            val c = codeStr[i].toString()
            val n = c.toInt()
            val info = BlockInfo.getInfoByCode(n)
            addArea(info.rows, info.cols, i + 1)
        }
        print()
    }

    /**
     * The search keeps the first zero cell in row-major order, and the block starts at 0,0 if none
     * is free. A block running past the grid edge throws ArrayIndexOutOfBoundsException.
     */
    fun addArea(rows: Int, cols: Int, value: Int) {
        var area_row = 0
        var area_col = 0
        var found = false

        // Busca la primera celda libre (valor 0) recorriendo por filas
        for (x in 0 until this.rows) {
            for (y in 0 until this.cols) {
                if (!found && m[x][y] == 0) {
                    found = true
                    area_row = x
                    area_col = y
                }
            }
        }

        for (x in 0 until rows) {
            for (y in 0 until cols) {
                m[x + area_row][y + area_col] = value
            }
        }
    }

    constructor(rows: Int, cols: Int) {
        this.rows = rows
        this.cols = cols
    }

    fun setMatrix(m: Array<IntArray>) {
        this.m = m
    }

    fun print() {
        for (x in 0 until rows) {
            for (y in 0 until cols) {
                val a = m[x][y]
            }
        }
    }

    /**
     * Bounds are inclusive: getSubMatrix(1, 2, 0, 1) copies rows 1 to 2 and columns 0 to 1 into a
     * new 2x2 matrix.
     */
    fun getSubMatrix(row_start: Int, row_end: Int, col_start: Int, col_end: Int): Matrix {
        val rows = (row_end - row_start) + 1
        val cols = (col_end - col_start) + 1
        val sub = Matrix(rows, cols)
        val a = Array(rows) { IntArray(cols) }
        for (x in 0 until rows) {
            for (y in 0 until cols) {
                a[x][y] = m[x + row_start][y + col_start]
            }
        }
        sub.setMatrix(a)
        sub.print()

        return sub
    }

    /**
     * Example: [[1,1],[2,3]] picks V because row 0 has equal ends. No column repeats a value
     * between rows 0 and 1, so areas becomes [0,1]. The children are [1,1], a 1x2 leaf, and [2,3],
     * which splits H into two 1x1 leaves.
     */
    fun generateInfo(): BlockInfo {
        val info = BlockInfo(this.rows, this.cols)
        if (sameValues()) {
            return info
        }

        val orientation = findOrientation()

        info.orientation = orientation
        val areas: MutableList<Int> = ArrayList()
        // areas holds the start index of each strip; each strip ends just before the next start,
        // and the last one ends at rows or cols.
        areas.add(0)
        var found: Boolean
        if (orientation == V) {
            for (x in 0 until (rows - 1)) {
                found = false
                for (y in 0 until cols) {
                    if (m[x][y] == m[x + 1][y]) {
                        found = true
                    }
                }

                // A boundary is added only where no block continues across it, so no block is
                // split between two children.
                if (!found) {
                    areas.add(x + 1)
                }
            }
            var i = 0
            while (i < areas.size) {
                val c1 = areas[i]
                i++
                val c2 = if (i < areas.size) areas[i] else rows
                info.addChild(getSubMatrix(c1, c2 - 1, 0, cols - 1).generateInfo())
            }
        } else {
            for (y in 0 until (cols - 1)) {
                found = false
                for (x in 0 until rows) {
                    if (m[x][y] == m[x][y + 1]) {
                        found = true
                    }
                }

                if (!found) {
                    areas.add(y + 1)
                }
            }
            var i = 0
            while (i < areas.size) {
                val c1 = areas[i]
                i++
                val c2 = if (i < areas.size) areas[i] else cols
                info.addChild(getSubMatrix(0, rows - 1, c1, c2 - 1).generateInfo())
            }
        }


        return info
    }

    /**
     * Reads m[0][0] first, so the matrix needs at least one row and one column.
     */
    fun sameValues(): Boolean {
        val compare = m[0][0]
        for (x in 0 until rows) {
            for (y in 0 until cols) {
                if (compare != m[x][y]) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * A row with equal end values means one block spans the full width, so V cuts between rows.
     * Likewise a column with equal top and bottom gives H, and V is the fallback.
     */
    fun findOrientation(): Int {
        for (x in 0 until rows) {
            val row = m[x]
            if (row[0] == row[cols - 1]) {
                return V
            }
        }

        for (y in 0 until cols) {
            if (m[0][y] == m[rows - 1][y]) {
                return H
            }
        }


        return V
    }

    companion object {
        const val TAG: String = "Matrix"
        private const val V = 1
        private const val H = 2
    }
}
