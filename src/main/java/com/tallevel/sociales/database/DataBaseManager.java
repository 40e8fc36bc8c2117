/*
 * Gives the app a single store object. The constructor opens the writable database once and hands
 * the same connection to every DAO, and most public methods just forward to one of them. Configs
 * are read straight from the configs table. Single values are read by name. Config arrays have
 * rows named key@<n>field and grouped by the nodegroup column, and getConfigArray, stripIndex and
 * firstOf rebuild them into one field map per element. Ad lookups turn a plaza id of 0 into null
 * before reaching the ad DAO.
 */
package com.tallevel.sociales.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.ads.AdConfig;
import com.tallevel.grdroid.ads.AdConfigDAO;
import com.tallevel.grdroid.ads.Keyword;
import com.tallevel.grdroid.ads.Placement;
import com.tallevel.grdroid.database.ConfigDAO;
import com.tallevel.grdroid.log.Log;
import com.tallevel.sociales.database.tables.ConfigsTable;
import com.tallevel.sociales.objects.ArticuloBase;
import com.tallevel.sociales.objects.Categoria;
import com.tallevel.sociales.objects.GrupoImpresa;
import com.tallevel.sociales.objects.MensajeInicio;
import com.tallevel.sociales.objects.MenuItem;
import com.tallevel.sociales.objects.OpcionMenuTools;
import com.tallevel.sociales.objects.PaginaImpresa;
import com.tallevel.sociales.objects.Seccion;
import com.tallevel.sociales.objects.SeccionImpresa;
import com.tallevel.sociales.objects.SeccionLight;
import com.tallevel.sociales.objects.Style;
import com.tallevel.sociales.utils.Config;
import com.tallevel.sociales.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's store on sociales_Android.db: one entry point over the DAOs of this package and
 * grdroid's config and ad DAOs. Get it through Utils.getDataManager(ctx).
 */
public class DataBaseManager {
    private static final String TAG = DataBaseManager.class.getSimpleName();
    private static final String EMPTY = "";
    /**
     * Separates an array key from the element index and field name in a config row name.
     */
    private static final String ARRAY_MARK = "@";

    private final SQLiteDatabase db;
    private final NoticiasDAO noticias;
    private final ImpresaDAO impresa;
    private final StylesDAO styles;
    private final AdConfigDAO ads;
    /**
     * Used here only for writing configs, since the reads query db directly.
     */
    private final ConfigDAO configs;

    public DataBaseManager(Context ctx) {
        // All five DAOs share this one connection.
        db = new SocialesDatabase(ctx).getWritableDatabase();
        noticias = new NoticiasDAO(db);
        impresa = new ImpresaDAO(db);
        styles = new StylesDAO(db);
        ads = new AdConfigDAO(db, false);
        configs = new ConfigDAO(db);
    }

    // ------------------------------------------------------------------ configs

    /**
     * Value of the config row with exactly this name, "" when there is none.
     */
    public String getConfig(String name) {
        if (name == null) return EMPTY;
        String value = EMPTY;
        Cursor c = null;
        try {
            // Rows are ordered by nodegroup, so when a name is stored in several groups the row of
            // the lowest group wins. A null value or a failing query gives "".
            c = db.query(ConfigsTable.TABLE_NAME, new String[]{ConfigsTable.COL_VALUE},
                    ConfigsTable.COL_CONFIGNAME + " = ?", new String[]{name},
                    null, null, ConfigsTable.COL_GROUP);
            if (c.moveToFirst() && c.getString(0) != null) {
                value = c.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ex reading config " + name + " " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return value;
    }

    public String getConfig(String name, String def) {
        String value = getConfig(name);
        // A stored empty value counts as missing, so def is returned for it as well as for an
        // absent row.
        return Utils.isNullorEmpty(value) ? def : value;
    }

    public void saveConfig(String name, String value, boolean persist) {
        configs.saveConfig(name, value, persist);
    }

    public void saveConfigs(List<ContentValues> rows) {
        configs.saveConfigs(rows);
    }

    /**
     * Rows of a config array of objects (ConfigParser names them "key@&lt;n&gt;field" and gives each
     * element its own nodegroup), one field map per element, in order.
     */
    private List<Map<String, String>> getConfigArray(String key) {
        Map<Integer, Map<String, String>> groups = new LinkedHashMap<>();
        // The prefix ends in @, so key "k" does not pick up rows of a longer key such as "kx".
        String prefix = key + ARRAY_MARK;
        Cursor c = null;
        try {
            // substr compares the name's start as plain text, with no wildcard characters.
            // Ordering by nodegroup and then rowid keeps elements and their fields in stored
            // order.
            c = db.query(ConfigsTable.TABLE_NAME,
                    new String[]{ConfigsTable.COL_CONFIGNAME, ConfigsTable.COL_VALUE, ConfigsTable.COL_GROUP},
                    "substr(" + ConfigsTable.COL_CONFIGNAME + ", 1, ?) = ?",
                    new String[]{String.valueOf(prefix.length()), prefix},
                    null, null, ConfigsTable.COL_GROUP + ", rowid");
            while (c.moveToNext()) {
                // For key "k", the row "k@2nombre" gives the field "nombre". The digits are
                // dropped, and the nodegroup, not the digits, picks the element. A plain value
                // "k@3" gives the field "".
                String field = stripIndex(c.getString(0).substring(prefix.length()));
                int group = c.getInt(2);
                Map<String, String> element = groups.get(group);
                if (element == null) {
                    element = new LinkedHashMap<>();
                    groups.put(group, element);
                }
                // When a field repeats within one group, the later row's value is kept.
                element.put(field, c.getString(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Ex reading config array " + key + " " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        // The list is empty when nothing matches or the query fails.
        return new ArrayList<>(groups.values());
    }

    private static String stripIndex(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        return s.substring(i);
    }

    /**
     * Keys are tried in the order given and compared ignoring case, so the first key found wins
     * even if a later key comes earlier in the map. A field stored with a null value reads the
     * same as a missing one.
     */
    private static String firstOf(Map<String, String> m, String... keys) {
        for (String k : keys) {
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k)) return e.getValue();
            }
        }
        return null;
    }

    /**
     * Fototienda section filter, from the config array fototienda_sub.
     */
    public List<MenuItem> getFototiendaSubs() {
        List<MenuItem> lst = new ArrayList<>();
        for (Map<String, String> element : getConfigArray(Config.VAL_OPCIONESFOTOTIENDA)) {
            String id = firstOf(element, "id");
            String nombre = firstOf(element, "nombre");
            // Elements without a nombre field are skipped, while url may stay null.
            if (nombre == null) continue;
            MenuItem item = new MenuItem();
            // 0 is the fallback passed to coarseInt for a missing or unusable id.
            item.setId(Utils.coarseInt(id, 0));
            item.setName(nombre);
            item.setUrl(firstOf(element, "url"));
            lst.add(item);
        }
        return lst;
    }

    /**
     * Cxense site id at position siteIndex of the config array sitesid, "" when absent.
     */
    public String getCXSitesId(String siteIndex) {
        List<Map<String, String>> sites = getConfigArray(Config.CX_SITES_ID);
        // With the -1 fallback the index lies outside the list, so the lookup goes straight to the
        // name search below.
        int index = Utils.coarseInt(siteIndex, -1);
        if (index >= 0 && index < sites.size()) {
            Map<String, String> element = sites.get(index);
            // A plain-value element, whose field is "", is used first, then the element's id
            // field.
            String id = firstOf(element, "", "id");
            if (id != null) return id;
        }
        // When the position gives no id, siteIndex is used as a field name instead. With siteIndex
        // "mx", the first element with a field mx, ignoring case, gives the id.
        for (Map<String, String> element : sites) {
            String id = firstOf(element, siteIndex);
            if (id != null) return id;
        }
        return EMPTY;
    }

    /**
     * Start-up messages: every config array element holding a version (Config.VAL_ALERTAS), a
     * type and a message.
     */
    public List<MensajeInicio> getMensajesInicio() {
        List<MensajeInicio> lst = new ArrayList<>();
        Map<Integer, Map<String, String>> groups = new LinkedHashMap<>();
        Cursor c = null;
        try {
            // Reads every config name that contains @, across all arrays rather than one key, in
            // nodegroup and then rowid order.
            c = db.query(ConfigsTable.TABLE_NAME,
                    new String[]{ConfigsTable.COL_CONFIGNAME, ConfigsTable.COL_VALUE, ConfigsTable.COL_GROUP},
                    "instr(" + ConfigsTable.COL_CONFIGNAME + ", ?) > 0",
                    new String[]{ARRAY_MARK}, null, null, ConfigsTable.COL_GROUP + ", rowid");
            while (c.moveToNext()) {
                String name = c.getString(0);
                // For "k@1version" the field is "version". lastIndexOf splits at the final @ only.
                String field = stripIndex(name.substring(name.lastIndexOf(ARRAY_MARK) + 1));
                Map<String, String> element = groups.get(c.getInt(2));
                if (element == null) {
                    element = new LinkedHashMap<>();
                    groups.put(c.getInt(2), element);
                }
                element.put(field, c.getString(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Ex reading start messages " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        for (Map<String, String> element : groups.values()) {
            String version = firstOf(element, Config.VAL_ALERTAS);
            String mensaje = firstOf(element, "mensaje");
            // An element becomes a message only when it has both a version field and mensaje, and
            // tipo may stay null.
            if (version == null || mensaje == null) continue;
            MensajeInicio m = new MensajeInicio();
            m.setVersion(version);
            m.setTipo(firstOf(element, "tipo"));
            m.setMensaje(mensaje);
            lst.add(m);
        }
        return lst;
    }

    // ------------------------------------------------------------------ ads

    public AdConfig getAdConfig(String posicion) {
        return ads.getConfig(posicion);
    }

    public AdConfig getAdConfig(AdConfig c, int idPlaza) {
        // The plaza id goes through plaza(), so 0 reaches the DAO as null.
        return ads.getConfig(c, plaza(idPlaza));
    }

    public AdConfig getAdConfig(String[] arrNexusIndex, String url, int adType, int idPlaza) {
        // Same conversion as above: a plaza id of 0 is passed on as null.
        return ads.getConfig(arrNexusIndex, url, adType, plaza(idPlaza));
    }

    private static String plaza(int idPlaza) {
        // Any other id is passed as its decimal text, so 12 becomes "12".
        return idPlaza == 0 ? null : String.valueOf(idPlaza);
    }

    public boolean saveAdConfigs(List<AdConfig> lst) {
        return ads.saveAdConfigs(lst);
    }

    public boolean saveAdConfigTimestamp(String name, long ts) {
        return ads.saveTimestamp(name, ts);
    }

    public boolean hasPlacements() {
        return ads.hasPlacements();
    }

    /** Stores the AppNexus catalog read by NexusCatalogParser: default keywords and placements. */
    public boolean saveNexusCatalog(List<Keyword> keywords, List<Placement> placements, String idGrupo) {
        return ads.saveNexusCatalog(keywords, placements, idGrupo);
    }

    // ------------------------------------------------------------------ sections and menus

    public boolean saveCategorias(List<Categoria> lst) {
        return noticias.saveCategorias(lst);
    }

    public boolean saveSecciones(List<Seccion> lst) {
        return noticias.saveSecciones(lst);
    }

    public List<Seccion> getSuburbanas() {
        return noticias.getSuburbanas();
    }

    public Seccion getSeccionById(String id) {
        return noticias.getSeccionById(id);
    }

    public SeccionLight getSeccionLightById(String id) {
        return noticias.getSeccionLightById(id);
    }

    public List<MenuItem> getMenuTR(int menuType) {
        return noticias.getMenuTR(menuType);
    }

    public List<OpcionMenuTools> getRightMenu(String idSeccion) {
        return noticias.getRightMenu(idSeccion);
    }

    public boolean saveRightMenu(List<OpcionMenuTools> lst) {
        return noticias.saveRightMenu(lst);
    }

    // ------------------------------------------------------------------ articles

    public void saveArticles(List<ArticuloBase> articulos, String idPortada) {
        noticias.saveArticles(articulos, idPortada);
    }

    public List<ArticuloBase> getArticulos(String idPortada) {
        return noticias.getArticulos(idPortada);
    }

    public ArticuloBase getArticulo(String id) {
        // The id string goes through coarseInt with 0 as the fallback.
        return noticias.getArticle(Utils.coarseInt(id, 0));
    }

    // ------------------------------------------------------------------ my folder

    public int saveToMyFolder(ArticuloBase a) {
        return noticias.saveToMyFolder(a);
    }

    public void deleteFromMyFolder(int id) {
        noticias.deleteFromMyFolder(id);
    }

    public List<ArticuloBase> getMyFolder() {
        return noticias.getMyFolder();
    }

    public void recoverFav() {
        noticias.recoverFav();
    }

    public String[] getMissingArts() {
        try {
            // Any exception is logged and replaced by an empty array.
            return noticias.getMissingArts();
        } catch (Exception e) {
            Log.e(TAG, "Ex reading missing articles " + e.getMessage());
            return new String[0];
        }
    }

    public void saveMissingArt(ArticuloBase a) {
        noticias.saveBaseArticle(a);
    }

    public int deleteAllOfMyFolder() {
        return noticias.deleteAllOfMyFolder();
    }

    // ------------------------------------------------------------------ styles

    public boolean saveStyles(List<Style> lst) {
        return styles.saveStyles(lst);
    }

    public Map<String, Style> getStyles(int group) {
        // Returns the styles of one group as a map.
        return styles.getStyleList(group);
    }

    // ------------------------------------------------------------------ print edition

    public void saveGruposImpresa(List<GrupoImpresa> grupos) {
        impresa.saveGrupos(grupos);
    }

    public List<SeccionImpresa> getGruposImpresa(String idGrupo) {
        return impresa.getImpresaMenu(idGrupo);
    }

    public List<GrupoImpresa> getAllGrupoImpresa() {
        return impresa.getAllGrupoImpresa();
    }

    public GrupoImpresa getGrupoImpresa(String descripcion) {
        return impresa.getGrupoImpresa(descripcion);
    }

    public List<MenuItem> getMenuEI(String idGrupo) {
        return impresa.getMenuEI(idGrupo);
    }

    public GrupoImpresa getGrupoImpresaById(String idEI) {
        return impresa.getGrupoImpresaById(idEI);
    }

    public void savePaginasImpresa(String idEI, List<PaginaImpresa> paginas) {
        impresa.savePaginas(idEI, paginas);
    }

    public List<PaginaImpresa> getPaginasImpresa(String idEI) {
        return impresa.getPaginas(idEI);
    }
}
