/*
 * Reads and writes ad settings in SQLite: position rows in adConfig, placement rows in
 * catalogo_nexus and shared keyword rows in default_keywords. A position lookup builds an AdConfig
 * from its row, then splits its stored index list and turns each index into a Placement, using one
 * default-keyword query per lookup. The overloads that take an index array start from a parent
 * position's config when one is named, then overwrite placements, indices, type and URL. The
 * multiplaza flag decides whether keyword and placement rows are filtered and tagged by id_plaza
 * or treated as one global set. The save methods delete the old rows and insert the new ones in a
 * single transaction.
 */
package com.tallevel.grdroid.ads

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Every query here goes through the one db handle. When multiplaza is true, keyword and placement
 * reads add an id_plaza condition and writes add an id_plaza column.
 */
class AdConfigDAO(private val db: SQLiteDatabase, private val multiplaza: Boolean) {

  companion object {
    private const val TAG = "AdConfigDAO"
    /**
     * Arrays and keyword lists are joined with this separator into one text column and split on it
     * when read, so stored elements must not contain a comma.
     */
    private const val SEPARATOR = ","
  }

  /**
   * The caller must already have moved the cursor onto a row, and the column names must match the
   * adConfig table that getConfigValues writes.
   */
  private fun buildAdConfig(c: Cursor): AdConfig {
    val config = AdConfig()
    config.posicion = c.getString(c.getColumnIndex("Posicion"))
    config.url = c.getString(c.getColumnIndex("URL"))
    config.tiempo = c.getInt(c.getColumnIndex("Tiempo"))
    config.caducidad = c.getInt(c.getColumnIndex("Caducidad"))
    config.setCerrable(c.getInt(c.getColumnIndex("Cerrable")))
    config.setSiempreVisible(c.getInt(c.getColumnIndex("Visible")))
    config.animacion = c.getInt(c.getColumnIndex("Animacion"))
    config.timestamp = c.getLong(c.getColumnIndex("CierreTimestamp"))
    config.position = c.getInt(c.getColumnIndex("Indice"))
    // This column is null when the config was saved without heights, because getConfigValues then
    // leaves it out; each piece is handed to Utilities.coarseInt with 0 as its second argument.
    var heights = c.getString(c.getColumnIndex("ArrContainerHeight"))
    if (heights != null) {
      val s = heights.split(SEPARATOR)
      config.arrContainerHeight = IntArray(s.size) { Utilities.coarseInt(s[it], 0) }
    }
    // getConfigValues always writes this column, using an empty string when there were no indices,
    // so "" reads back as a one-element array [""].
    heights = c.getString(c.getColumnIndex("ArrNexusIndex"))
    val s: Array<String?> = heights.split(SEPARATOR).toTypedArray()
    config.arrNexusIndex = s
    config.adType = c.getInt(c.getColumnIndex("adType"))
    config.adBrowseOut =
      c.getInt(c.getColumnIndex("adBrowseOut"))
    // Any nonzero stored value is read as true.
    config.adShowAlways =
      c.getInt(c.getColumnIndex("adShowAlways")) != 0

    config.pSegmentation = c.getInt(c.getColumnIndex("ps"))
    return config
  }

  /**
   * Never returns null: when no row matches or the query throws SQLException, a blank AdConfig
   * comes back. Only the first matching row is used.
   */
  fun getConfig(positionName: String, idPlaza: String?): AdConfig {
    var config = AdConfig()
    var c: Cursor? = null
    try {
      val table = "adConfig"
      var where: String = "Posicion = ?"
      var params = arrayOf(positionName)
      c = db.query(table, null, where, params, null, null, null)
      if (c.moveToFirst()) {
        config = buildAdConfig(c)
        // The stored indices are resolved against the same plaza that was passed in, so one
        // position can yield different placements per plaza.
        config.arrPlacements = getArrPlacements(config.arrNexusIndex, idPlaza)
      }
    } catch (e: SQLException) {
      Log.e(TAG, "Ex getting config " + e.message)
    } finally {
      c?.close()
    }
    return config
  }

  /**
   * In multiplaza mode this only logs an error and still runs the lookup with a null plaza.
   */
  fun getConfig(positionName: String): AdConfig {
    if (multiplaza) {
      Log.e(TAG, "use getConfig(String positionName, String idPlaza) method instead")
    }
    return getConfig(positionName, null)
  }

  /**
   * Because the positional getConfig never returns null, the blank-config fallback only matters
   * when parentName is null.
   */
  fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?, idPlaza: String?, parentName: String?): AdConfig {
    var config = if (parentName != null) getConfig(parentName, idPlaza) else null
    if (config == null) {
      config = AdConfig()
    }
    config.arrPlacements = getArrPlacements(arrNexusIndex, idPlaza)
    // arrNexusIndex must not be null here, or the non-null assertion throws.
    config.arrNexusIndex = arrNexusIndex!!
    if (config.arrPlacements != null) {
      // The array's length follows arrNexusIndex, and slots without a catalog row stay null. For
      // example, ["3","7"] with no matching rows gives [null, null], which is non-empty, so adType
      // becomes 1.
      config.adType = if (config.arrPlacements?.isNotEmpty() == true) {
        Log.i(TAG, " TYPE_NEXUS ")
        1
      } else {
        Log.i(TAG, " Placements not found, TYPE_LEGACY ")
        0
      }
    }else{
      Log.i(TAG, " Placements not found, TYPE_LEGACY ")
      config.adType = 0
    }
    // The parent's URL is kept unless a non-empty URL is passed.
    if (Utilities.isNullorEmpty(urlAd).not()) {
      config.url = urlAd
    }
    return config
  }

  /**
   * Same as the previous overload, but the caller picks adType instead of it being inferred from
   * the placements.
   */
  fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?,
                adType: Int, idPlaza: String?, parentName: String?): AdConfig {
    var config = if (parentName != null) getConfig(parentName, idPlaza) else null
    if (config == null) {
      config = AdConfig()
    }
    config.arrPlacements = getArrPlacements(arrNexusIndex, idPlaza)
    config.arrNexusIndex = arrNexusIndex
    config.adType = adType
    if (Utilities.isNullorEmpty(urlAd).not()) {
      config.url = urlAd
    }
    return config
  }

  @JvmOverloads
  fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?,
                adType: Int, adBrowseOut: Int, idPlaza: String?, parentName: String? = null): AdConfig {
    var config = if (parentName != null) getConfig(parentName, idPlaza) else null
    if (config == null) {
      config = AdConfig()
    }
    config.arrPlacements = getArrPlacements(arrNexusIndex, idPlaza)
    config.arrNexusIndex = arrNexusIndex
    config.adType = adType
    config.adBrowseOut = adBrowseOut
    if (Utilities.isNullorEmpty(urlAd).not()) {
      config.url = urlAd
    }
    return config
  }

  /**
   * Re-resolves an existing config's indices for the given plaza and copies its top paddings onto
   * the new placements by position.
   */
  fun getConfig(adConfig: AdConfig?, idPlaza: String?): AdConfig {
    val config = adConfig ?: AdConfig()
    val placements = getArrPlacements(config.arrNexusIndex, idPlaza)
    val paddings = config.arrTopPadding
    // Paddings are applied only when both arrays have more than two entries. Three placements and
    // three paddings get copied; two and two are left alone.
    if (placements != null && placements.size > 2 && paddings != null && paddings.size > 2) {
      for (i in 0 until minOf(placements.size, paddings.size)) {
        // Slots with no catalog row are null and get no padding.
        if (placements[i] != null) {
          placements[i]?.topPadding = paddings[i]
        }
      }
    }
    config.arrPlacements = placements
    return config
  }

  /**
   * With a null parentName, this always starts from a blank AdConfig.
   */
  fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?, adType: Int, idPlaza: String?): AdConfig =
    getConfig(arrNexusIndex, urlAd, adType, idPlaza, null)

  /**
   * Defaults to adType 1 with no plaza.
   */
  fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?): AdConfig {
    if (multiplaza) {
      Log.e(TAG, "use getConfig(String[] arrNexusIndex, String urlAd, String idPlaza) method instead")
    }
    // 1 = TYPE_NEXUS
    return getConfig(arrNexusIndex, urlAd, 1, null)
  }

  /**
   * Counts every adConfig row, whatever its plaza, and returns false on SQLException.
   */
  fun hasAdConfigs(): Boolean {
    var ret = 0
    try {
      val table = "adConfig"
      val sql = "SELECT COUNT(*) FROM $table"
      val c = db.rawQuery(sql, null)
      if (c.moveToFirst()) {
        ret = c.getInt(0)
      }
      c.close()
    } catch (e: SQLException) {
      Log.e(TAG, "Ex counting nexus catalog " + e.message)
    }
    return ret > 0
  }

  /**
   * An empty list returns false before the table is touched. Otherwise every row is replaced, and
   * each IdConfig is set to the config's position in the list.
   */
  fun saveAdConfigs(configs: List<AdConfig>): Boolean {
    if (Utilities.isNullorEmptyList(configs)) return false
    try {
      db.beginTransaction()

      // Limpiar configs actuales
      db.delete("adConfig", null, null)
      for (i in configs.indices) {
        val cv = getConfigValues(configs[i], i)
        // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so one
        // bad row does not roll back the others.
        db.insert("adConfig", null, cv)
      }
      db.setTransactionSuccessful()
      // The finally block still runs endTransaction, which commits because the transaction was
      // marked successful.
      return true
    } catch (e: SQLException) {
      Log.e(TAG, "Error guardando AdConfig : " + e.message)
    } finally {
      db.endTransaction()
    }
    // Error
    return false
  }

  /**
   * Inserts without deleting anything and always uses IdConfig 0. It returns true only when the
   * new row id is above 0.
   */
  private fun saveAdConfig(adConfig: AdConfig?): Boolean {
    var result = false
    try {
      if (adConfig != null) {
        val cv = getConfigValues(adConfig, 0)
        val insert = db.insert("adConfig", null, cv)
        result = insert > 0
      }
    } catch (e: Exception) {
      Log.e(TAG, "saveAdConfig(): " + e.message)
    }
    return result
  }

  /**
   * Saves a copy of the parent's row under the position name parentName + prefix, with the given
   * indices. Nothing is saved when arrNexusIndex is null.
   */
  fun saveAdConfig(arrNexusIndex: Array<String?>?, parentName: String, prefix: String): Boolean {
    var saved = false
    if (arrNexusIndex != null) {
      // This goes through the single-argument lookup, so in multiplaza mode the parent's
      // placements are resolved with a null plaza.
      var config = getConfig(parentName)
      if (config == null) {
        config = AdConfig()
      }
      config.arrNexusIndex = arrNexusIndex
      config.posicion = parentName + prefix
      saved = saveAdConfig(config)
    }
    return saved
  }

  /**
   * Updates the close timestamp of every row with that position. It returns true when at least one
   * row changed.
   */
  fun saveTimestamp(adName: String, timestamp: Long): Boolean {
    var saved = false
    try {
      db.beginTransaction()
      val cv = ContentValues()
      cv.put("CierreTimestamp", timestamp)
      val table = "adConfig"
      val where: String = "Posicion = ?"
      val params = arrayOf<String?>(adName)
      val numAffected = db.update(table, cv, where, params)
      db.setTransactionSuccessful()
      saved = numAffected > 0
    } catch (e: SQLException) {
      Log.e(TAG, "Ex saving timestamp " + e.message)
    } finally {
      db.endTransaction()
    }
    return saved
  }

  /**
   * Returns the first config whose position matches name, ignoring case. An empty or null name
   * returns null.
   */
  private fun findConfig(data: List<AdConfig>, name: String?): AdConfig? {
    if (Utilities.isNullorEmpty(name).not()) {
      for (ad in data) {
        if (name.equals(ad.posicion, ignoreCase = true)) {
          return ad
        }
      }
    }
    return null
  }

  /**
   * Flattens a config into column values. For example, heights [120, 80] are stored as "120,80".
   */
  private fun getConfigValues(ad: AdConfig, index: Int): ContentValues {
    val cv = ContentValues()
    cv.put("IdConfig", index)
    cv.put("Posicion", ad.posicion)
    cv.put("URL", ad.url)
    cv.put("Tiempo", ad.tiempo)
    cv.put("Caducidad", ad.caducidad)
    cv.put("Cerrable", ad.isCerrable)
    cv.put("Visible", ad.isSiempreVisible)
    cv.put("Animacion", ad.animacion)
    cv.put("Indice", ad.position)
    var arrHeights = ad.arrContainerHeight
    if (arrHeights != null) {
      val sb = StringBuilder()
      for (i1 in arrHeights.indices) {
        sb.append(if (i1 == 0) {
          ""
        } else {
          SEPARATOR
        }).append(arrHeights[i1])
      }
      cv.put("ArrContainerHeight", sb.toString())
    }
    val arrNexusIndex = ad.arrNexusIndex
    val sb = StringBuilder()
    if (arrNexusIndex != null) {
      for (index in arrNexusIndex.indices) {
        sb.append(if (index == 0) {
          ""
        } else {
          SEPARATOR
        }).append(arrNexusIndex[index])
      }
    }
    // This is written even when there are no indices, as "", so buildAdConfig can always split it.
    cv.put("ArrNexusIndex", sb.toString())
    cv.put("adType", ad.adType)
    cv.put("adBrowseOut", ad.adBrowseOut)
    cv.put("ps", ad.pSegmentation)
    return cv
  }

  /**
   * The plaza id is stored only in multiplaza mode, which matches the filter used in
   * getArrPlacements.
   */
  private fun getKeywordValues(keyword: Keyword, idPlaza: String?): ContentValues {
    val cv = ContentValues()
    if (multiplaza) {
      cv.put("id_plaza", idPlaza)
    }
    cv.put("key", keyword.key)
    cv.put("value", keyword.value)
    return cv
  }

  private fun buildKeyword(c: Cursor): Keyword {
    val k = Keyword()
    k.key = c.getString(c.getColumnIndex("key"))
    k.value = c.getString(c.getColumnIndex("value"))
    return k
  }

  /**
   * Keys and values go into two parallel columns matched by position. For example, keywords a=1
   * and b=2 become kw_keys "a,b" and kw_values "1,2".
   */
  private fun getPlacementValues(placement: Placement, idGrupo: String?): ContentValues {
    val cv = ContentValues()
    cv.put("idx", placement.index)
    cv.put("placement_id", placement.id)
    cv.put("width", placement.width)
    cv.put("height", placement.height)
    cv.put("inventory_code", placement.inventoryCode)
    val keywords = placement.lstCustomKeywords
    val sbKeys = StringBuilder()
    val sbValues = StringBuilder()
    if (keywords != null) {
      for (i in keywords.indices) {
        sbKeys.append(if (i == 0) "" else SEPARATOR)
          .append(keywords[i].key)
        sbValues.append(if (i == 0) "" else SEPARATOR)
          .append(keywords[i].value)
      }
      cv.put("kw_keys", sbKeys.toString())
      cv.put("kw_values", sbValues.toString())
    }
    // A null group id leaves the column unset, so the row will not match a plaza-filtered lookup.
    if (multiplaza && idGrupo != null) {
      cv.put("id_plaza", idGrupo)
    }
    return cv
  }

  /**
   * Stored keywords can only override defaults that share their key, compared ignoring case. With
   * defaults a=0 and b=0, kw_keys "b,c" and kw_values "5,9", the result is a=0 and b=5, and c is
   * dropped.
   */
  private fun buildPlacement(c: Cursor, lstDefKeywords: List<Keyword>): Placement {
    val placement = Placement()
    placement.index =
      c.getInt(c.getColumnIndex("idx"))
    placement.id =
      c.getString(c.getColumnIndex("placement_id"))
    placement.width =
      c.getInt(c.getColumnIndex("width"))
    placement.height =
      c.getInt(c.getColumnIndex("height"))
    placement.inventoryCode =
      c.getString(c.getColumnIndex("inventory_code"))

    // Es necesario subclonar la lista, para
    // tener cada instancia independiente.
    val clone = ArrayList(lstDefKeywords.map { Keyword(it.key, it.value) })
    val sKeys =
      c.getString(c.getColumnIndex("kw_keys"))
    val sValues =
      c.getString(c.getColumnIndex("kw_values"))
    if (sKeys != null) {
      val keys: Array<String> = sKeys.split(SEPARATOR).toTypedArray()
      // kw_values is assumed to be present whenever kw_keys is, and to have at least as many
      // entries, because getPlacementValues writes them together.
      val values: Array<String> = sValues.split(SEPARATOR).toTypedArray()
      for (k in clone) {
        for (i in keys.indices) {
          if (k.key.equals(keys[i], ignoreCase = true)) {
            k.value = values[i]
          }
        }
      }
    }
    placement.lstCustomKeywords = clone.toMutableList()
    return placement
  }

  /**
   * Replaces the catalog and default keywords, either all of them or only one plaza's rows in
   * multiplaza mode.
   */
  fun saveNexusCatalog(
    lstDefaultKeywords: List<Keyword>,
    lstPlacements: List<Placement>,
    idPlaza: String?
  ): Boolean {
    db.beginTransaction()
    var totalPlacements = 0
    var keywordsSaved = 0
    var saved = false
    try {
      // This early return still runs the finally block, which ends the transaction without marking
      // it successful.
      if (Utilities.isNullorEmptyList(lstPlacements)) return false
      if (multiplaza) {
        db.delete(
          "default_keywords",
          "id_plaza = ?",
          arrayOf<String?>(idPlaza)
        )
        db.delete(
          "catalogo_nexus",
          "id_plaza = ?",
          arrayOf<String?>(idPlaza)
        )
      } else {
        db.delete(
          "default_keywords",
          null,  // where
          null  // params
        )
        db.delete(
          "catalogo_nexus",
          null,  // where
          null  // params
        )
      }
      // Keyword and placement inserts that fail return -1 and are counted as not saved rather than
      // aborting the transaction.
      for (k in lstDefaultKeywords) {
        val cv = getKeywordValues(k, idPlaza)
        val insert = db.insert(
          "default_keywords",
          null, cv
        )
        keywordsSaved += if (insert > 0) 1 else 0
      }
      for (p in lstPlacements) {
        val cv = getPlacementValues(p, idPlaza)
        val insert = db.insert(
          "catalogo_nexus",
          null, cv
        )
        totalPlacements += if (insert > 0) 1 else 0
      }
      db.setTransactionSuccessful()
      saved = true
    } catch (e: SQLException) {
      Log.e(TAG, "Ex saving nexus catalog " + e.message)
    } finally {
      db.endTransaction()
    }
    // A committed save still reports false when no default keyword was inserted, for example when
    // the keyword list is empty.
    return saved && keywordsSaved > 0 && totalPlacements > 0
  }

  /**
   * The result of the save is dropped.
   */
  fun saveNexusCatalog(lstDefaultKeywords: List<Keyword>, lstPlacements: List<Placement>){
    if (multiplaza) {
      Log.e(TAG, "use saveNexusCatalog(List<Placement> lstPlacements, String idGrupo)")
    }
    saveNexusCatalog(lstDefaultKeywords, lstPlacements, null)
  }

  /**
   * Counts catalog rows across all plazas.
   */
  fun hasPlacements(): Boolean {
    var ret = 0
    try {
      val table = "catalogo_nexus"
      val sql = "SELECT COUNT(*) FROM $table"
      val c = db.rawQuery(sql, null)
      if (c.moveToFirst()) {
        ret = c.getInt(0)
      }
      c.close()
    } catch (e: SQLException) {
      Log.e(TAG, "Ex counting nexus catalog " + e.message)
    }
    return ret > 0
  }

  /**
   * Returns the first catalog row for this index, or null when the index is null, no row matches
   * or the query throws SQLiteException. On a fresh cursor, moveToNext lands on the first row.
   */
  private fun getPlacement(index: String?, lstDefKeywords: List<Keyword>, idPlaza: String?): Placement? {
    var result: Placement? = null
    var c: Cursor? = null
    if (index != null) {
      try {
        val table = "catalogo_nexus"
        var where = "idx = ?"
        var params = arrayOf<String?>(index)
        if (multiplaza) {
          where += " AND id_plaza = ?"
          params = arrayOf(index, idPlaza)
        }
        c = db.query(
          table, null,  // fields
          where, params,  // values
          null,  // group
          null,  // having
          null
        ) // order
        if (c.moveToNext()) {
          result = buildPlacement(c, lstDefKeywords)
        }
      } catch (ex: SQLiteException) {
        Log.e(TAG, "getAdConfigByIndex(): " + ex.message)
      } finally {
        c?.close()
      }
    }
    return result
  }

  /**
   * Returns null only when arrIndex is null. Otherwise the result has one slot per index, holding
   * null where no row was found.
   */
  private fun getArrPlacements(arrIndex: Array<String?>?, idPlaza: String?): Array<Placement?>? {
    var c: Cursor? = null
    var arrResult: Array<Placement?>? = null
    if (arrIndex != null) {
      // The defaults are loaded once per call and shared by every placement, and buildPlacement
      // copies them so the placements do not share Keyword objects.
      val lstDefKeywords: MutableList<Keyword> = ArrayList()
      try {
        val table: String = "default_keywords"
        var where: String? = null
        var params: Array<String?>? = null
        if (multiplaza) {
          where = "id_plaza = ?"
          params = arrayOf(idPlaza)
        }
        c = db.query(
          table,
          null,  // fields
          where,
          params,  // values
          null,
          null,
          null
        )
        while (c.moveToNext()) {
          val p = buildKeyword(c)
          lstDefKeywords.add(p)
        }
      } catch (ex: Exception) {
        Log.e(TAG, "getPlacements(): " + ex.message)
      } finally {
        c?.close()
      }
      arrResult = arrayOfNulls(arrIndex.size)
      for (i in arrIndex.indices) {
        arrResult[i] = getPlacement(arrIndex[i], lstDefKeywords, idPlaza)
      }
    }
    return arrResult
  }
}
