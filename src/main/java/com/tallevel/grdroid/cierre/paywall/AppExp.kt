/*
 * Holds one parsed app-experience configuration: id-keyed ExpItem maps for content, sections,
 * modules and context sections, plus ad-context and detail string lists and two detail strings.
 * AppExpContentHandler fills these fields while reading the experience XML, and AppExpMgr caches
 * the object and answers lookups from its maps. toString turns the maps and the ad-context list
 * into a sectioned text dump for logging.
 */
package com.tallevel.grdroid.cierre.paywall

import com.tallevel.grdroid.utilerias.Utilities

/**
 * This is the AppExperience model
 *
 */
class AppExp {
    var type: Int = 0
    var level: Int = 0
    /**
     * Keyed by the string form of each item's id, as stored by AppExpContentHandler when an item
     * element closes.
     */
    var contentExp: Map<String, ExpItem>? = null
    var sectionExp: Map<String, ExpItem>? = null
    var moduleExp: Map<String, ExpItem>? = null
    var contextSectionExp: MutableMap<String, ExpItem>? = null
    /**
     * AppExpMgr.getAdContexts serializes this list to a JSON array string.
     */
    var adContext: MutableList<String>? = null
    var detailCxDefExp: String? = null
    var detailCxClosedExp: String? = null
    var grDetailExpDefault: MutableList<String>? = null
    var grDetailExpClosed: MutableList<String>? = null
    var cxDetallExpDefault: MutableList<String>? = null
    var cxDetallExpClosed: MutableList<String>? = null

    /**
     * Debug representation
     */
    override fun toString(): String {
        // Sections are written in the order Content, Section, AdContext, Context Section, Module,
        // and a null map leaves only its header line.
        val sb = StringBuilder()
        sb.append("--- Content ---\n")
        contentExp?.forEach { content ->
            val item = content.value
            // Each item becomes one line such as "12|home|5|30" for id 12, name home, quantity 5
            // and period 30.
            sb.append("${item.id}|")
                .append("${item.name}|")
                .append("${item.quantity}|")
                .append("${item.period}\n")
        }
        sb.append("--- Section ---\n")
        sectionExp?.forEach { section ->
            val item = section.value
            sb.append("${item.id}|")
                .append("${item.name}|")
                .append("${item.quantity}|")
                .append("${item.period}\n")
        }
        sb.append("--- AdContext ---\n")
        if (!Utilities.isNullorEmptyList(adContext)) {
            adContext?.forEach { adContext ->
                sb.append("$adContext\n")
            }
        }
        sb.append("--- Context Section ---\n")
        contextSectionExp?.forEach { contextSection ->
            val item = contextSection.value
            sb.append("${item.id}|")
                .append("${item.name}|")
                .append("${item.quantity}|")
                .append("${item.period}\n")
        }
        sb.append("--- Module ---\n")
        moduleExp?.forEach { module ->
            val item = module.value
            sb.append("${item.id}|")
                .append("${item.name}|")
                .append("${item.quantity}|")
                .append("${item.period}\n")
        }

        return sb.toString()
    }
}
