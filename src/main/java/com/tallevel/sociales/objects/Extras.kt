/*
 * Indexable holder of a titled list of articles.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.objects.Indexable
import java.io.Serializable

class Extras : Indexable(), Serializable {
	var titulo: String? = null
	var lstExtras: List<ArticuloBase>? = null
}
