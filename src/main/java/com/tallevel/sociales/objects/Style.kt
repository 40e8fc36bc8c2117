/*
 * Builds named styles, each a map from a tag such as title to a Property holding size, colors,
 * bold and spacing. A companion registry, parents, starts with five base styles. getStyle
 * deep-copies a registered style under a new key, which then joins the registry and can be copied
 * in turn. Colors given as plaza take the value set earlier by setPlazaColor.
 */
package com.tallevel.sociales.objects

import android.graphics.Color

import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.utils.Utils

import java.io.Serializable
import java.util.HashMap

class Style private constructor() : Serializable {

    var id: Int = 0
    // A named style registers itself as a parent the first time its name is seen
    var name: String? = null
        set(value) {
            field = value
            // Null or empty names are never registered, and an existing entry is not replaced, so
            // re-setting a base name keeps the original parent.
            if (!Utilities.isNullorEmpty(field)) {
                if (!parents.containsKey(field)) {
                    parents[field] = this
                }
            }
        }
    var layout: Int = 0
    var group: Int = 0
    var properties: MutableMap<String, Property> = HashMap()

    /**
     * Missing keys get a default Property that is stored, so repeated calls return the same
     * object.
     */
    fun getProperty(key: String): Property =
        (properties[key] ?: Property(key).also { properties[key] = it })

    /**
     * Copies name, layout and a fresh copy of each Property; id and group keep the target's
     * values.
     */
    private fun clone(clone: Style) = clone.apply {
        properties = HashMap()
        name = this@Style.name
        layout = this@Style.layout
        for (key in this@Style.properties.keys) {
            properties[key] = this@Style.properties[key]!!.clone(Property(key))
        }
    }

    class Property(var name: String) : Serializable {
        @get:JvmName("isBold")
        var bold: Boolean = false
        var isAlways: Boolean = false
        var color: Int = 0
        var bgColor: Int = 0
        var size: Int = 0
        var maring: Int = 0
        var radius: Int = 0
        var scale: Int = 0

        fun setTagName(tagName: String) {
            this.name = tagName
        }

        /**
         * plaza, in any case, takes plazaColor as it is now, so setPlazaColor must run first;
         * other text goes to Color.parseColor, which throws IllegalArgumentException on unknown
         * forms.
         */
        fun setColor(color: String?) {
            this.color = if (color.equals(KEY_PLAZA, ignoreCase = true)) plazaColor else Color.parseColor(
                color
            )
        }

        /**
         * Same plaza rule as setColor.
         */
        fun setBgColor(bgColor: String?) {
            this.bgColor =
                if (bgColor.equals(KEY_PLAZA, ignoreCase = true)) plazaColor else Color.parseColor(
                    bgColor
                )
        }

        fun setBold(bold: Int) {
            this.bold = 1 == bold
        }

        fun setBold(bold: String?) {
            this.bold = TRUE.equals(bold, ignoreCase = true)
        }

        fun setAlways(always: Int) {
            this.isAlways = 1 == always
        }

        fun setAlways(always: String?) {
            isAlways = TRUE.equals(always, ignoreCase = true)
        }

        /**
         * Null becomes "0" and 0 is the fallback, so a missing value gives 0; setRadius and
         * setScale follow the same rule.
         */
        fun setMaring(maring: String?) {
            this.maring = Utils.coarseInt(maring ?: "0", 0)
        }

        fun setRadius(radius: String?) {
            this.radius = Utils.coarseInt(radius ?: "0", 0)
        }

        fun setScale(scale: String?) {
            this.scale = Utils.coarseInt(scale ?: "0", 0)
        }

        fun clone(clone: Property): Property {
            clone.bold = this.bold
            clone.isAlways = this.isAlways
            clone.color = this.color
            clone.bgColor = this.bgColor
            clone.size = this.size
            clone.maring = this.maring
            clone.radius = this.radius
            clone.name = this.name
            clone.scale = this.scale
            return clone
        }

        companion object {
            const val TITLE = "title"
            const val RESUME = "resume"
            const val CATEGORY = "category"
            const val BORDER = "border"
            const val IMAGE = "image"
        }
    }

    companion object {
        const val TRUE = "1"
        const val KEY_PLAZA = "plaza"
        private var plazaColor: Int = 0
        /**
         * Keyed by name, with null allowed, and shared by all instances; nothing here removes
         * entries.
         */
        private val parents = HashMap<String?, Style>()

        init {
            buildParents()
        }

        @JvmStatic
        fun setPlazaColor(plazaColor: Int) {
            Style.plazaColor = plazaColor
        }

        const val PARENT_FOTONOTA = "Fotonota"
        const val PARENT_DOBLEL = "DobleL"
        const val PARENT_DOBLER = "DobleR"
        const val PARENT_PRINCIPAL = "Principal"
        const val PARENT_SECUNDARIA = "Secundaria"

        @JvmStatic
        fun getStyle(clave: String?, key: String?): Style {
            // Example: getStyle("Principal", "Nota") gives a bold 38-size title and stores the
            // result as Nota, so a later getStyle("Nota", "Nota2") copies that one.
            return if (parents.containsKey(clave)) {
                parents[clave]!!.clone(Style()).also {
                    it.name = key
                    parents[key] = it
                }
            } else {
                // An unknown or null clave yields an 18-size title; the name setter registers it
                // only for a non-empty key that is not yet present.
                Style().also {
                    it.properties = getParentProperty(-1)
                    it.name = key
                }
            }
        }

        private fun buildParents() {
            val parentKeys = arrayOf(
                PARENT_PRINCIPAL,
                PARENT_FOTONOTA, PARENT_SECUNDARIA, PARENT_DOBLEL, PARENT_DOBLER
            )
            // Indices matter: getParentProperty gives 0, Principal, a bold 38-size title, 1,
            // Fotonota, a bold 30-size title, and the rest 18.
            for (i in parentKeys.indices) {
                parents[parentKeys[i]] = Style()
                    .apply {
                        name = parentKeys[i]
                        properties = getParentProperty(i)
                    }
            }
        }

        private fun getParentProperty(i: Int): MutableMap<String, Property> = HashMap<String, Property>().apply {
            when (i) {
                0 -> put(
                    Property.TITLE, Property(Property.TITLE)
                        .apply {
                            this.size = 38
                            this.bold = true
                        }
                )
                1 -> put(
                    Property.TITLE, Property(Property.TITLE)
                        .apply {
                            this.size = 30
                            this.bold = true
                        }
                )
                else -> put(Property.TITLE, Property(Property.TITLE).apply { this.size = 18 })
            }
        }
    }
}
