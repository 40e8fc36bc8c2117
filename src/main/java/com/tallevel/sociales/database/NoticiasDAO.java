/*
 * Caches news content in a local SQLite database and rebuilds the app's objects from it: sections
 * (Seccion), categories, a right-side menu, per-portada article lists, article bodies in
 * type-specific tables, and a saved-items folder. Saving a portada runs in one transaction:
 * deletePortada clears its old links and any content no longer referenced, then each article is
 * linked in NoticiasSeccion and stored through saveBaseArticle, which recurses into rail children
 * and extras. Reading reverses this: getArticulos creates empty typed articles from the link rows,
 * and fillBaseArticle loads each one from its table along with its prime media, extras and
 * includes. Every method works on the single SQLiteDatabase passed to the constructor. The numeric
 * type codes 1, 2, 3, 6, 7 and 8 pick the table on both the save and the load path, and 4 and 11
 * are skipped on both.
 */
package com.tallevel.sociales.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.sociales.objects.Articulo;
import com.tallevel.sociales.objects.ArticuloBase;
import com.tallevel.sociales.objects.ArticuloGaleria;
import com.tallevel.sociales.objects.ArticuloRiel;
import com.tallevel.sociales.objects.ArticuloVideo;
import com.tallevel.sociales.objects.ArticuloWeb;
import com.tallevel.sociales.objects.Categoria;
import com.tallevel.sociales.objects.Extras;
import com.tallevel.sociales.objects.Foto;
import com.tallevel.sociales.objects.GrVideo;
import com.tallevel.sociales.objects.Header;
import com.tallevel.sociales.objects.HubInfo;
import com.tallevel.sociales.objects.IncludeRS;
import com.tallevel.sociales.objects.MediaElement;
import com.tallevel.sociales.objects.MenuItem;
import com.tallevel.sociales.objects.OpcionMenuTools;
import com.tallevel.sociales.objects.Seccion;
import com.tallevel.sociales.objects.SeccionLight;
import com.tallevel.sociales.objects.VideoLight;
import com.tallevel.sociales.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data-access object bound to one open database handle; its constructor is package-private, so
 * only classes in this package can create it.
 */
public class NoticiasDAO {

    /**
     * Shared by every method; the transactions begun in saveCategorias, saveSecciones,
     * saveArticles and saveRightMenu cover every write made through this handle on the same thread
     * until endTransaction.
     */
    private SQLiteDatabase db;
    public static final String TAG = NoticiasDAO.class.getSimpleName();
    /**
     * Result codes of saveToMyFolder: 0 means the id already had a folder row, 1 means a new row
     * was inserted, and -1 means the insert failed or an exception was thrown.
     */
    public static final int STATUS_ALREADY_SAVED = 0;
    public static final int STATUS_SAVED = 1;
    public static final int STATUS_ERROR = -1;

    /**
     * Matches the -1 that SQLiteDatabase.insert returns on failure; savePrimeElement starts from
     * it and saveIncludeRs compares insert results against it.
     */
    private final static int ERROR = -1;

    NoticiasDAO(SQLiteDatabase db) {
        this.db = db;
    }

    private int counter = 1;

    /**
     * Maps the current cursor row to a full Seccion, so the cursor must be positioned on a row and
     * contain every column named here; getColumnIndex returns -1 for a missing column, and the
     * getter then fails. The column names, including the mixed case of "Is3idfp" and "is3idmod",
     * must match the keys in getSectionContent.
     */
    private Seccion buildSection(Cursor c) {
        Seccion s = new Seccion();

        s.setId(c.getString(c.getColumnIndex("Id")));
        s.setTipoPortada(c.getInt(c.getColumnIndex("TipoPortada")));
        s.setIdCateg(c.getString(c.getColumnIndex("IdCateg")));
        s.setIs3Idfp(c.getString(c.getColumnIndex("Is3idfp")));
        s.setIs3FechaPub(c.getString(c.getColumnIndex("Is3FechaPub")));
        s.setIs3idmod(c.getString(c.getColumnIndex("is3idmod")));
        s.setNombre(c.getString(c.getColumnIndex("Nombre")));
        s.setUrlTR(c.getString(c.getColumnIndex("UrlFeedTR")));
        s.setTimestamp(c.getLong(c.getColumnIndex("Timestamp")));
        // Stored as an integer flag: 1 gives true, and any other value, such as 0, gives false;
        // Libre below follows the same rule.
        s.setVisible(c.getInt(c.getColumnIndex("Visible")) == 1);
        s.setBuscador(c.getInt(c.getColumnIndex("Buscador")));
        s.setUrlTools(c.getString(c.getColumnIndex("UrlTools")));
        s.setLibre(c.getInt(c.getColumnIndex("Libre")) == 1);
        s.setPosicion(c.getInt(c.getColumnIndex("Posicion")));
        s.setChecksum(c.getString(c.getColumnIndex("Checksum")));
        s.setTxtColor(c.getString(c.getColumnIndex("TxtColor")));
        s.setUrlBkg(c.getString(c.getColumnIndex("BkgUrl")));
        s.setUrlHeader(c.getString(c.getColumnIndex("HeaderUrl")));
        s.setUrlLogo(c.getString(c.getColumnIndex("LogoUrl")));
        s.setDescripcion(c.getString(c.getColumnIndex("Descripcion")));
        s.setUrlVideos(c.getString(c.getColumnIndex("UrlPlay")));
        s.setUrlFototienda(c.getString(c.getColumnIndex("UrlFototienda")));
        return s;
    }

    /**
     * Reads only the five columns projected by getSeccionLightById; using it on a cursor without
     * them fails at getColumnIndex.
     */
    private SeccionLight buildSectionLight(Cursor c) {
        SeccionLight sl = new SeccionLight();
        sl.setId(c.getString(c.getColumnIndex("Id")));
        sl.setNombre(c.getString(c.getColumnIndex("Nombre")));
        sl.setChecksum(c.getString(c.getColumnIndex("Checksum")));
        sl.setUrlVideos(c.getString(c.getColumnIndex("UrlPlay")));
        sl.setUrlTR(c.getString(c.getColumnIndex("UrlFeedTR")));
        return sl;
    }

    /**
     * Fills only name and the two Is3 fields, the three columns projected by getSeccionInfostats;
     * every other field of the returned Seccion keeps its default.
     */
    private Seccion buildSectionInfostats(Cursor c) {
        Seccion s = new Seccion();
        s.setNombre(c.getString(c.getColumnIndex("Nombre")));
        s.setIs3Idfp(c.getString(c.getColumnIndex("Is3idfp")));
        s.setIs3FechaPub(c.getString(c.getColumnIndex("Is3FechaPub")));
        return s;
    }

    /**
     * Inverse of buildSection: it produces the values used for both the update and the insert in
     * saveSecciones, so a column added here also needs reading there.
     */
    private ContentValues getSectionContent(Seccion s) {
        ContentValues cv = new ContentValues();
        cv.put("Id", s.getId());
        cv.put("TipoPortada", s.getTipoPortada());
        cv.put("IdCateg", s.getIdCateg());
        cv.put("Is3idfp", s.getIs3Idfp());
        cv.put("Is3FechaPub", s.getIs3FechaPub());
        cv.put("is3idmod", s.getIs3idmod());
        cv.put("Nombre", s.getNombre());
        cv.put("UrlFeedTR", s.getUrlTR());
        cv.put("Visible", s.isVisible());
        cv.put("Buscador", s.isBuscador());
        cv.put("UrlTools", s.getUrlTools());
        cv.put("Libre", s.isLibre());
        cv.put("Posicion", s.getPosicion());
        cv.put("Checksum", s.getChecksum());
        cv.put("TxtColor", s.getTxtColor());
        cv.put("UrlPlay", s.getUrlVideos());
        cv.put("UrlFototienda", s.getUrlFototienda());
        cv.put("Descripcion", s.getDescripcion());

        long timestamp = s.getTimestamp();
        // Timestamp is written only when positive. For example, 0 leaves the key out, so an insert
        // takes the column's default and an update keeps the stored value, while 1700 would be
        // written as is.
        if (timestamp > 0) cv.put("Timestamp", s.getTimestamp());

        cv.put("BkgUrl", s.getUrlBkg());
        cv.put("HeaderUrl", s.getUrlHeader());
        cv.put("LogoUrl", s.getUrlLogo());
        return cv;
    }

    /**
     * Obtiene la seccion con la informacion necesaria para Infostats
     *
     * @param pID id de la seccion a buscar
     * @return Regresa la seccion con la información
     */
    public Seccion getSeccionInfostats(int pID) {
        // Stays null when no row matches or the query throws, so callers must handle null.
        Seccion seccion = null;
        Cursor c = null;
        try {
            c = db.query("Seccion",
                    new String[]{"Nombre", "Is3idfp", "Is3FechaPub"},
                    "Id = ?",
                    new String[]{String.valueOf(pID)},
                    null, null, null);
            // Only the first matching row is used; any further rows with the same Id are ignored.
            if (c.moveToFirst())
                seccion = buildSectionInfostats(c);
        } catch (Exception e) {
            Log.e(TAG, "getSeccionInfostats(): Ex: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return seccion;
    }

    /**
     * Overwrites the three header columns of an existing section only; it never inserts, so it
     * returns false when no row has this Id, and exceptions from update reach the caller.
     */
    public boolean addHeaderSeccion(int pID, Header pH) {
        ContentValues cv = new ContentValues();
        cv.put("Descripcion", pH.getDescription());
        cv.put("HeaderUrl", pH.getBkgUrl());
        cv.put("LogoUrl", pH.getLogoUrl());
        return db.update("Seccion", cv, "Id = ?", new String[]{String.valueOf(pID)}) > 0;
    }

    /**
     * Agrega los datos para IS3
     */
    public boolean addIS3ValuesSeccion(int pID, String pIs3idmod, String pIs3idfp, String pIs3FechaPub) {
        // Same update-only pattern as addHeaderSeccion: the three IS3 columns change on the row
        // with this Id, and the result is false when no such row exists.
        ContentValues cv = new ContentValues();
        cv.put("is3idmod", pIs3idmod);
        cv.put("Is3idfp", pIs3idfp);
        cv.put("Is3FechaPub", pIs3FechaPub);
        return db.update("Seccion", cv, "Id = ?", new String[]{String.valueOf(pID)}) > 0;
    }

    /**
     * Replaces the whole CategoriaSeccion table with the given list. A null or empty list returns
     * false and leaves the table as it is.
     */
    boolean saveCategorias(List<Categoria> lstCategorias) {
        boolean isSave = false;
        if (!Utils.isNullorEmptyList(lstCategorias)) {
            db.beginTransaction();
            try {
                // Deleting first makes the table hold exactly the new list; an SQLException rolls
                // the delete back too, restoring the previous rows.
                db.delete("CategoriaSeccion", null, null);
                for (Categoria categoria : lstCategorias) {
                    // A failed insert returns -1 rather than throwing, so it does not stop the
                    // commit or change the returned true.
                    db.insert("CategoriaSeccion", null, getCategoriaSeccionContent(categoria));
                }
                // Without this call endTransaction in the finally block rolls back both the delete
                // and the inserts.
                db.setTransactionSuccessful();
                isSave = true;
            } catch (SQLException e) {
                Log.e(TAG, "saveCategorias(): " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return isSave;
    }

    /**
     * Replaces the Seccion table with the given list inside one transaction; a null or empty list
     * returns false and changes nothing.
     */
    boolean saveSecciones(List<Seccion> lstSeccion) {
        boolean isSaved = false;
        if (!Utils.isNullorEmptyList(lstSeccion)) {
            try {
                db.beginTransaction();
                // Emptying the table first removes sections that are no longer in the list.
                db.delete("Seccion", null, null);
                ContentValues cv;
                for (Seccion secc : lstSeccion) {
                    cv = getSectionContent(secc);
                    // Updates by Id first and inserts only when no row matched. A list holding Id
                    // "4" twice therefore ends with one row carrying the second entry's values.
                    isSaved = (db.update("Seccion", cv, "Id = ?", new String[]{String.valueOf(secc.getId())}) > 0);
                    if (!isSaved)
                        isSaved = (db.insert("Seccion", null, cv) > 0);
                }
                db.setTransactionSuccessful();
                // Set after the loop whatever each row returned; only an IllegalStateException
                // leaves it false, and other runtime exceptions propagate after endTransaction
                // rolls back.
                isSaved = true;
            } catch (IllegalStateException ie) {
                Log.e(TAG, "saveSecciones(): Error: " + ie.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return isSaved;
    }

    /**
     * Column values for one CategoriaSeccion row; Orden keeps the order provided by the Categoria.
     */
    private ContentValues getCategoriaSeccionContent(Categoria categoria) {
        ContentValues cv = new ContentValues();
        cv.put("idCompound", categoria.getIdComp());
        cv.put("name", categoria.getNombre());
        cv.put("feedUrl", categoria.getUrlTR());
        cv.put("Orden", categoria.getOrden());
        return cv;
    }

    Seccion getSeccionById(String idSection) {
        // Returns a new empty Seccion rather than null when no row matches or the query fails, so
        // callers cannot tell absence by checking for null.
        Seccion seccion = new Seccion();
        // Selects all columns because buildSection reads every one of them.
        try (Cursor cursor = db.query("Seccion", null, "Id = ?", new String[]{idSection}, null, null, null)) {
            if (cursor.moveToFirst())
                seccion = buildSection(cursor);
        } catch (Exception ex) {
            Log.e(TAG, "getSeccionById(): Ex: " + ex.getMessage());
        }
        return seccion;
    }

    SeccionLight getSeccionLightById(String idSection) {
        // Like getSeccionById, falls back to an empty SeccionLight instead of null.
        SeccionLight seccion = new SeccionLight();
        String[] campos = new String[]{
                "Id",
                "Nombre",
                "Checksum",
                "UrlFeedTR",
                "UrlPlay"
        };
        try (Cursor cursor = db.query("Seccion", campos, "Id = ?", new String[]{idSection}, null, null, null)) {
            if (cursor.moveToFirst())
                seccion = buildSectionLight(cursor);
        } catch (Exception ex) {
            Log.e(TAG, "getSeccionLightById(): Ex: " + ex.getMessage());
        }
        return seccion;
    }


    public List<Seccion> getSuburbanas() {
        List<Seccion> lstSeccion = new ArrayList<>();

        Cursor c = null;
        try {
            // All sections, sorted by Id and then Posicion; on an exception the rows built before
            // it are still returned.
            c = db.query("Seccion", null, null, null, null, null, "Id, Posicion");
            while (c.moveToNext()) {
                lstSeccion.add(buildSection(c));
            }
        } catch (Exception ex) {
            Log.e(TAG, "getSuburbanas(): " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lstSeccion;
    }

    private MediaElement buildMediaElement(Cursor c) {

        // MediaElement.create picks the subclass from the stored MediaType; the casts below assume
        // it returns a Foto for 8 and a VideoLight for 2, otherwise they throw ClassCastException.
        MediaElement element = MediaElement.create(c.getInt(c.getColumnIndex("MediaType")));

        // 8: foto
        if (element.getMediaType() == 8) {
            Foto foto = (Foto) element;
            foto.setTipowss(c.getString(c.getColumnIndex("SharePath")));
            foto.setImageUrl(c.getString(c.getColumnIndex("ImagenUrl")));
            foto.setPie(c.getString(c.getColumnIndex("Pie")));

        // 2: video
        } else if (element.getMediaType() == 2) {

            VideoLight video = (VideoLight) element;
            video.set3idfp(c.getString(c.getColumnIndex("Is3idfp")));
            video.set3fechapub(c.getString(c.getColumnIndex("Is3fechapub")));
            video.setIdVideo(c.getInt(c.getColumnIndex("Id")));
            video.setImageUrl(c.getString(c.getColumnIndex("ImagenUrl")));
            video.setTitulo(c.getString(c.getColumnIndex("Titulo")));
            video.setResumen(c.getString(c.getColumnIndex("Resumen")));
            video.setVideoUrl(c.getString(c.getColumnIndex("VideoUrl")));
            video.setProviderIdVideo(c.getString(c.getColumnIndex("ProviderIdVideo")));
            video.setDiscoverUrl(c.getString(c.getColumnIndex("DiscoverUrl")));
            video.setTipoVideo(c.getInt(c.getColumnIndex("TipoVideo")));
            video.setSharePath(c.getString(c.getColumnIndex("SharePath")));

            // These three columns are written only when the saved video had a GrVideo, see
            // getPrimeContent.
            int idCatPrograma = c.getInt(c.getColumnIndex("idCatPrograma"));
            int idPrograma = c.getInt(c.getColumnIndex("idPrograma"));
            String videoFeed = c.getString(c.getColumnIndex("feedUrl"));

            // A GrVideo is attached only if at least one id is non-zero or the feed URL is
            // non-empty. For example, ids 0 and 0 with an empty feedUrl leave it unset, while
            // idPrograma 12 alone creates one.
            if (idCatPrograma != 0 || idPrograma != 0 || !Utilities.isNullorEmpty(videoFeed))
                video.setGrVideo(new GrVideo(idPrograma, idCatPrograma, videoFeed));

        } else {
            // Other media types are still returned, carrying only their type, and getPrime keeps
            // them.
            Log.e(TAG, "buildMediaElement(): unknown mediaType: " + element.getMediaType());
        }
        return element;
    }

    /**
     * Mirror of buildMediaElement: NewsId and ProductId link the row to its article, and only
     * codes 8 and 2 add their own columns. Categoria is written for videos but not read back by
     * buildMediaElement.
     */
    private ContentValues getPrimeContent(MediaElement element, int idNews, int idProduct) {

        ContentValues cv = new ContentValues();
        cv.put("MediaType", element.getMediaType());
        cv.put("NewsId", idNews);
        cv.put("ProductId", idProduct);

        if (element.getMediaType() == 8) {
            cv.put("ImagenUrl", ((Foto) element).getImageUrl());
            cv.put("Pie", ((Foto) element).getPie());
            cv.put("SharePath", ((Foto) element).getTipowss());
        } else if (element.getMediaType() == 2) {
            VideoLight videoLight = (VideoLight) element;
            cv.put("Is3idfp", videoLight.is3idfp());
            cv.put("Is3fechapub", videoLight.is3fechapub());
            cv.put("Id", videoLight.getIdVideo());
            cv.put("ImagenUrl", videoLight.getImageUrl());
            cv.put("Titulo", videoLight.getTitulo());
            cv.put("Categoria", videoLight.getCategoria());
            cv.put("Resumen", videoLight.getResumen());
            cv.put("VideoUrl", videoLight.getVideoUrl());
            cv.put("ProviderIdVideo", videoLight.getProviderIdVideo());
            cv.put("DiscoverUrl", videoLight.getDiscoverUrl());
            cv.put("TipoVideo", videoLight.getTipoVideo());
            cv.put("SharePath", videoLight.getSharePath());

            GrVideo video = videoLight.getGrVideo();
            if (video != null) {
                //Campos especiales del GR Video
                cv.put("idCatPrograma", video.getIdCategoriaPrograma());
                cv.put("idPrograma", video.getIdPrograma());
                cv.put("feedUrl", video.getFeedUrl());
            }
        }
        return cv;
    }

    private boolean savePrimeElement(MediaElement element, int idNews, int idProduct) {
        // Starts at ERROR so that an exception thrown while building or inserting counts as not
        // saved.
        long success = ERROR;
        try {
            ContentValues cv = getPrimeContent(element, idNews, idProduct);
            success = db.insert("PrimeTable", null, cv);
        } catch (Exception e) {
            Log.e(TAG, "savePrimeElement(): " + e.getMessage());
        }
        // insert returns the new row id, or -1 on failure; only a positive id counts as saved.
        return success > 0;
    }

    /**
     * Replaces an article's media rows; the delete matches on NewsId alone, while getPrime filters
     * on both NewsId and ProductId.
     */
    private void savePrime(List<MediaElement> lstMedia, int idNews, int idProduct) {

        db.delete("PrimeTable",
                "NewsId = ? ",
                new String[]{String.valueOf(idNews)});

        // The delete runs before this check, so a null or empty list clears the article's stored
        // media.
        if (Utils.isNullorEmptyList(lstMedia))
            return;

        int saved = 0;
        for (MediaElement oMedia : lstMedia) {
            if (savePrimeElement(oMedia, idNews, idProduct))
                saved++;
        }

        // A partial failure is only logged: successfully saved rows remain and nothing is rolled
        // back here.
        if (saved < lstMedia.size())
            Log.w(TAG, "savePrime(): Not all elements were saved");
    }

    /**
     * Loads the media rows of one article by news and product id.
     */
    private List<MediaElement> getPrime(int idNews, int idProduct) {
        List<MediaElement> items = new ArrayList<>();
        String[] args = new String[]{
                String.valueOf(idNews),
                String.valueOf(idProduct)
        };

        try (Cursor cursor =
                     db.query("PrimeTable",
                             null,
                             "NewsId = ? AND "
                                     + "ProductId = ?",
                             args,
                             null, null, null)) {

            while (cursor.moveToNext()) {
                MediaElement element = buildMediaElement(cursor);
                if (element != null)
                    items.add(element);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "getPrime(): " + e.getMessage());
        }
        // Returns null rather than an empty list when there is no media; buildArticle passes the
        // value straight to setPrime.
        return items.isEmpty() ? null : items;
    }

    /**
     * Replaces the extras links of one article, keyed by article and product id, then saves each
     * extra's own content by type.
     */
    private void saveExtras(Articulo article) {

        int deleted = db.delete("Extras",
                "IdArticulo = ?  AND "
                        + "IdProducto = ? ",
                new String[]{String.valueOf(article.getId()),
                        String.valueOf(article.getIdProducto())});
        Log.v(TAG, "saveExtras() rowsDeleted:" + deleted);

        Extras extras = article.getExtras();
        if (extras != null) {
            // Position takes the list index and is the ORDER BY of getListExtras; three extras
            // become positions 0, 1 and 2 and come back in that order.
            for (int i = 0; i < extras.getLstExtras().size(); i++) {
                ArticuloBase ab = extras.getLstExtras().get(i);
                ContentValues cv = new ContentValues();
                cv.put("IdArticulo", article.getId());
                cv.put("IdProducto", article.getIdProducto());
                cv.put("IdExtra", ab.getId());
                cv.put("ContentType", ab.getTipo());
                cv.put("Position", i);
                long row = db.insert("Extras", null, cv);
                Log.d(TAG,
                        "saveExtras() " +
                                "row: " + row +
                                " - idArt: " + article.getId() +
                                " - idExtra: " + ab.getId());
                // Recurses through saveBaseArticle, so an extra that is itself an Articulo also
                // saves its own prime, extras and includes.
                saveBaseArticle(ab);
            }
        }
    }

    /**
     * Restores the extras attached to an article
     */
    private List<ArticuloBase> getListExtras(int idArticle, int idProducto) {
        // Rebuilds the extras in Position order: each gets its type from ContentType and its id
        // from IdExtra, then is filled from its own table, which for types 1 and 8 runs
        // buildArticle again.
        List<ArticuloBase> items = new ArrayList<>();
        String[] args = new String[]{
                String.valueOf(idArticle),
                String.valueOf(idProducto)};

        try (Cursor cursor = db.query(
                "Extras",
                null,
                "IdArticulo = ?  AND "
                        + "IdProducto = ? ",
                args, null, null, "Position")) {

            while (cursor.moveToNext()) {
                ArticuloBase a = ArticuloBase.createArticle(cursor.getInt(cursor.getColumnIndex("ContentType")));
                a.setId(cursor.getInt(cursor.getColumnIndex("IdExtra")));
                // The fill result is not checked, so an extra whose content row is missing is
                // still added, carrying only its id and type.
                fillBaseArticle(a);
                items.add(a);
            }
        } catch (Exception e) {
            Log.e(TAG, "getExtras()" + e.getMessage());
        }
        return items;
    }

    private void saveIncludeRs(List<IncludeRS> listIncludes, int idNoticia, int productId) {
        // Clears the includes stored for this news id whatever the product, so a null or empty
        // list leaves none.
        db.delete("IncludeRsTable",
                "NewsId = ? ",
                new String[]{String.valueOf(idNoticia)});

        if (!Utils.isNullorEmptyList(listIncludes)) {
            for (IncludeRS oInclude : listIncludes) {
                ContentValues cv = new ContentValues();
                cv.put("NewsId", idNoticia);
                cv.put("ProductId", productId);
                cv.put("ItemIndex", oInclude.getIndex());
                cv.put("Html", oInclude.getHtml());
                cv.put("Dominio", oInclude.getDominio());

                long l = db.insert("IncludeRsTable", null, cv);
                // A failed insert is only logged; the remaining includes are still inserted.
                if (l == ERROR)
                    Log.w(TAG, "saveIncludeRs() : not saved for newsId: " + idNoticia);
            }
        }
    }

    /**
     * Returns null rather than an empty list when the article has no includes.
     */
    private List<IncludeRS> getLstIncludeRs(int idNoticia, int productId) {
        List<IncludeRS> items = new ArrayList<>();
        String[] fields = {
                "ItemIndex",
                "Html",
                "Dominio"
        };
        String[] selectionArgs = new String[]{
                String.valueOf(idNoticia),
                String.valueOf(productId)};

        try (Cursor cursor =
                     db.query("IncludeRsTable",
                             fields,
                             "NewsId = ?  AND "
                                     + "ProductId = ? ",
                             selectionArgs, null, null, null)) {

            while (cursor.moveToNext()) {
                IncludeRS include = new IncludeRS();
                include.setIndex(cursor.getInt(cursor.getColumnIndex("ItemIndex")));
                include.setHtml(cursor.getString(cursor.getColumnIndex("Html")));

                // getColumnIndex returns -1 when the cursor lacks the column; in that case Dominio
                // is skipped instead of failing the read.
                int iDomain = cursor.getColumnIndex("Dominio");
                if (iDomain > -1)
                    include.setDominio(cursor.getString(cursor.getColumnIndex("Dominio")));

                items.add(include);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "getLstIncludeRs(): " + e.getMessage());
        }
        return items.isEmpty() ? null : items;
    }

    /**
     * Common values shared by all types of articles
     */
    private ContentValues getBaseArticleValues(ArticuloBase article) {
        // Columns shared by ArticleTable, ArticleVideoTable, ArticleGalleryTable and
        // ArticleWebTable; buildBaseArticle reads the same lower-case names back.
        ContentValues cv = new ContentValues();
        cv.put("id", article.getId());
        cv.put("imagenUrl", article.getImagenUrl());
        cv.put("titulo", article.getTitulo());
        cv.put("categoria", article.getCategoria());
        cv.put("resumen", article.getResumen());
        cv.put("fechaPublicacion", article.getFechaPub());
        cv.put("tipoFormato", article.getTipoFormato());
        cv.put("urlc", article.getUrlCanonica());
        cv.put("libre", article.getLibre());
        cv.put("is3idfp", article.is3idfp());
        cv.put("is3fechapub", article.is3fechapub());
        cv.put("tipowss", article.getTipowss());
        return cv;
    }

    /**
     * Generic method to restore different types of Articles
     */
    private void buildBaseArticle(ArticuloBase article, Cursor c) {
        // Counterpart of getBaseArticleValues; every type-specific build method calls this first
        // and then adds its own columns.
        article.setId(c.getInt(c.getColumnIndex("id")));
        article.setImagenUrl(c.getString(c.getColumnIndex("imagenUrl")));
        article.setTitulo(c.getString(c.getColumnIndex("titulo")));
        article.setCategoria(c.getString(c.getColumnIndex("categoria")));
        article.setResumen(c.getString(c.getColumnIndex("resumen")));
        article.setFechaPub(c.getString(c.getColumnIndex("fechaPublicacion")));
        article.setTipoFormato(c.getString(c.getColumnIndex("tipoFormato")));
        article.setUrlCanonica(c.getString(c.getColumnIndex("urlc")));
        article.setLibre(c.getInt(c.getColumnIndex("libre")));
        article.set3idfp(c.getString(c.getColumnIndex("is3idfp")));
        article.set3fechapub(c.getString(c.getColumnIndex("is3fechapub")));
        article.setTipowss(c.getString(c.getColumnIndex("tipowss")));
    }

    /**
     * Generic method to restore different types of Articles
     * <p>
     * fills an article according to it's type
     */
    private boolean fillBaseArticle(ArticuloBase article) {
        // Dispatches on the article's type code to the matching fill method; each cast assumes
        // ArticuloBase.createArticle produced the matching subclass. Codes 4 and 11 return false
        // without a query.
        boolean correct = false;
        switch (article.getTipo()) {
            // Articulo
            case 1:
                correct = fillArticle((Articulo) article);
                break;

            // Video
            case 2:
                correct = fillArticleVideo((ArticuloVideo) article);
                break;

            // Galeria
            case 3:
                correct = fillArticleGallery((ArticuloGaleria) article);
                break;

            case 4:
                break;

            // Riel
            case 6:
                // Rails leave correct false even when children load, so callers that filter on the
                // result, fillRiel and getMyFolder, drop rails, while getArticulos keeps them.
                fillRiel((ArticuloRiel) article);
                break;

            // Web
            case 7:
                correct = fillArticleWeb((ArticuloWeb) article);
                break;

            // Opinion
            case 8:
                correct = fillArticle((Articulo) article);
                break;

            case 11:
                break;

            default:
                Log.w(TAG, "saveArticles() Unknown type " + article.getTipo());
        }
        return correct;
    }

    /**
     * Builds an Articulo from its ArticleTable row and then loads the related rows keyed by its id
     * and product: prime media, extras and includes.
     */
    private void buildArticle(Articulo a, Cursor c) {
        buildBaseArticle(a, c);
        a.setModoFG(c.getInt(c.getColumnIndex("modoFg")));
        a.setTotalFotogalerias(c.getInt(c.getColumnIndex("totalFg")));
        // Replaces the title set by buildBaseArticle with tituloDetalle; saveArticle fills both
        // columns from getTitulo.
        a.setTitulo(c.getString(c.getColumnIndex("tituloDetalle")));
        a.setAutor(c.getString(c.getColumnIndex("autor")));
        a.setCiudad(c.getString(c.getColumnIndex("ciudad")));
        a.setFechaHora(c.getString(c.getColumnIndex("fechaHora")));
        a.setImagenUrlDetalle(c.getString(c.getColumnIndex("imagenUrlDetalle")));
        a.setIdProducto(c.getInt(c.getColumnIndex("idProducto")));
        a.setIdPlaza(c.getInt(c.getColumnIndex("idPlaza")));
        a.setTexto(c.getString(c.getColumnIndex("texto")));
        a.setMp3SharePath(c.getString(c.getColumnIndex("audioSherePath")));
        a.setMp3Url(c.getString(c.getColumnIndex("audioUrl")));

        // The stored opinion flag turns the type into 8, so opinions saved through saveArticle
        // come back as opinions.
        if (c.getInt(c.getColumnIndex("esOpinion")) == 1)
            a.setTipo(8);

        a.setFeedUrl(c.getString(c.getColumnIndex("portadaOpinion")));
        // Reads idProducto set just above, so these lookups depend on this order of statements.
        a.setPrime(getPrime(a.getId(), a.getIdProducto()));

        List<ArticuloBase> extras = getListExtras(a.getId(), a.getIdProducto());
        // An Extras object is attached only when stored extras exist; the extrasTitulo and
        // extrasIndex columns are ignored otherwise.
        if (!Utilities.isNullorEmptyList(extras)) {
            Extras extrs = new Extras();
            extrs.setTitulo(c.getString(c.getColumnIndex("extrasTitulo")));
            extrs.setIndex(c.getInt(c.getColumnIndex("extrasIndex")));
            extrs.setLstExtras(extras);

            a.setExtras(extrs);
        }
        a.setLstIncludeRS(getLstIncludeRs(a.getId(), a.getIdProducto()));
    }

    /**
     * Looks the article up by id alone, uses the first row, and returns whether a row was found.
     */
    private boolean fillArticle(Articulo article) {
        final long star = System.currentTimeMillis();
        boolean filled = false;
        String[] args = new String[]{String.valueOf(article.getId())};
        try (Cursor cursor = db.query("ArticleTable",
                null,
                "id = ? ",
                args, null, null, null)) {

            if (cursor.moveToNext()) {
                filled = true;
                buildArticle(article, cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "fillArticle()" + e.getMessage());
        }
        return filled;
    }

    /**
     * Shared method to save Articulo & Opinion
     */
    private void saveArticle(Articulo a) {
        // Saves Articulo and Opinion rows: one ArticleTable row plus the replacement of its prime,
        // extras and includes rows.
        final long star = System.currentTimeMillis();

        Extras extras = a.getExtras();
        ContentValues cv = getBaseArticleValues(a);
        cv.put("modoFg", a.getModoFG());
        cv.put("totalFg", a.getTotalFotogalerias());
        cv.put("tituloDetalle", a.getTitulo());
        cv.put("autor", a.getAutor());
        cv.put("ciudad", a.getCiudad());
        cv.put("fechaHora", a.getFechaHora());
        cv.put("imagenUrlDetalle", a.getImagenUrl());
        cv.put("idProducto", a.getIdProducto());
        cv.put("idPlaza", a.getIdPlaza());
        cv.put("texto", a.getTexto());
        cv.put("audioSherePath", a.getMp3SharePath());
        cv.put("audioUrl", a.getMp3Url());
        // Type 8 is stored as a flag rather than as a separate table, and buildArticle reads it
        // back.
        cv.put("esOpinion", (a.getTipo() == 8));
        cv.put("portadaOpinion", a.getFeedUrl());
        // With no Extras the title and index columns are written as NULL.
        cv.put("extrasTitulo", (extras != null) ? extras.getTitulo() : null);
        cv.put("extrasIndex", (extras != null) ? extras.getIndex() : null);

        String[] args = new String[]{String.valueOf(a.getId())};
        // Upsert: update by id, and insert only when no row matched; the insert result is not
        // checked.
        int updated = db.update("ArticleTable", cv, "id = ? ", args);
        if (updated == 0)
            db.insert("ArticleTable", null, cv);

        // These child tables are keyed by the article's id and product id, and saveExtras recurses
        // into saveBaseArticle for each extra.
        savePrime(a.getPrime(), a.getId(), a.getIdProducto());
        saveExtras(a);
        saveIncludeRs(a.getLstIncludeRS(), a.getId(), a.getIdProducto());
    }

    /**
     * Reads the video fields straight onto the article, while saveArticleVideo takes them from the
     * nested getVideo() object.
     */
    private void buildArticleVideo(ArticuloVideo a, Cursor c) {
        buildBaseArticle(a, c);
        a.setVideoUrl(c.getString(c.getColumnIndex("videoUrl")));
        a.setDiscoverUrl(c.getString(c.getColumnIndex("discoverUrl")));
        a.setTipoVideo(c.getInt(c.getColumnIndex("tipoVideo")));
    }

    /**
     * Same lookup as fillArticle, on ArticleVideoTable.
     */
    private boolean fillArticleVideo(ArticuloVideo article) {
        final long star = System.currentTimeMillis();
        boolean filled = false;
        String[] args = new String[]{String.valueOf(article.getId())};

        try (Cursor cursor = db.query("ArticleVideoTable",
                null,
                "id = ? ",
                args, null, null, null)) {

            if (cursor.moveToNext()) {
                filled = true;
                buildArticleVideo(article, cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "fillArticleVideo()" + e.getMessage());
        }
        return filled;
    }

    /**
     * Requires getVideo() to be non-null, since its three fields are read without a check; the row
     * is then upserted by id.
     */
    private void saveArticleVideo(ArticuloVideo a) {
        final long star = System.currentTimeMillis();

        ContentValues cv = getBaseArticleValues(a);
        cv.put("videoUrl", a.getVideo().getUrlVideo());
        cv.put("discoverUrl", a.getVideo().getUrlDiscover());
        cv.put("tipoVideo", a.getVideo().getTipoVideo());

        String[] args = new String[]{String.valueOf(a.getId())};
        int updated = db.update("ArticleVideoTable", cv, "id = ? ", args);
        if (updated == 0)
            db.insert("ArticleVideoTable", null, cv);
    }

    /**
     * Loads the gallery's photos from ImpresaFoto in Position order after the base fields.
     */
    private void buildArticleGallery(ArticuloGaleria a, Cursor c) {
        buildBaseArticle(a, c);
        String[] args = new String[]{
                String.valueOf(a.getId())
        };

        try (Cursor cursor = db.query(
                "ImpresaFoto",
                null,
                "IdGaleria = ? ",
                args,
                null, null, "Position")) {

            int i = 0;
            // The array is sized from the row count, so each moveToNext fills exactly one slot.
            Foto[] fotos = new Foto[cursor.getCount()];
            Foto foto;
            while (cursor.moveToNext()) {
                foto = new Foto();
                foto.setImageUrl(cursor.getString(cursor.getColumnIndex("UrlImgGdePrev")));
                foto.setTipowss(cursor.getString(cursor.getColumnIndex("tipowss")));
                foto.setPie(cursor.getString(cursor.getColumnIndex("Pie")));
                foto.setIt(cursor.getString(cursor.getColumnIndex("it")));
                fotos[i] = foto;
                i++;
            }

            // Arrays.asList returns a fixed-size list, so code that later adds or removes photos
            // on it gets UnsupportedOperationException; if the query throws, setFotos is never
            // called.
            a.setFotos(Arrays.asList(fotos));
        } catch (Exception e) {
            Log.e(TAG, "buildArticleGallery() " + e.getMessage());
        }
    }

    /**
     * Same lookup as fillArticle, on ArticleGalleryTable.
     */
    private boolean fillArticleGallery(ArticuloGaleria article) {
        final long star = System.currentTimeMillis();
        boolean filled = false;
        String[] args = new String[]{String.valueOf(article.getId())};

        try (Cursor cursor = db.query("ArticleGalleryTable",
                null,
                "id = ? ",
                args, null, null, null)) {

            if (cursor.moveToNext()) {
                filled = true;
                buildArticleGallery(article, cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "fillArticleGallery() " + e.getMessage());
        }
        return filled;
    }

    /**
     * Replaces all photos of this gallery, then upserts the gallery's base row; getFotos() must be
     * non-null.
     */
    private void saveArticleGallery(ArticuloGaleria a) {
        final long star = System.currentTimeMillis();

        // Se borran las fotos anteriores de la galeria
        db.delete("ImpresaFoto",
                "IdGaleria = ? ",
                new String[]{String.valueOf(a.getId())});
        ContentValues cv;
        for (int i = 0; i < a.getFotos().size(); i++) {
            Foto foto = a.getFotos().get(i);
            cv = new ContentValues();
            cv.put("IdGaleria", a.getId());
            cv.put("IdProducto", a.getIdProducto());
            // Position is the list index and drives the ORDER BY in buildArticleGallery.
            cv.put("Position", i);
            cv.put("UrlImgGdePrev", foto.getImageUrl());
            cv.put("Pie", foto.getPie());
            cv.put("it", foto.getIt());
            cv.put("tipowss", foto.getTipowss());

            db.insert("ImpresaFoto", null, cv);
        }

        cv = getBaseArticleValues(a);
        String[] args = new String[]{String.valueOf(a.getId())};
        int updated = db.update("ArticleGalleryTable", cv, "id = ? ", args);
        if (updated == 0)
            db.insert("ArticleGalleryTable", null, cv);
    }

    /**
     * Rebuilds a rail's children from Rieles in position order, giving each its stored style in a
     * new HubInfo. Nothing is caught here, so a query error propagates to the caller of
     * fillBaseArticle.
     */
    private void fillRiel(ArticuloRiel article) {
        final long star = System.currentTimeMillis();
        String[] args = {String.valueOf(article.getId())};

        try (Cursor cursor =
                     db.query("Rieles",
                             null,
                             "rielId = ? ",
                             args,
                             null,
                             null,
                             "position")) {

            List<ArticuloBase> childs = new ArrayList<>();
            ArticuloBase ab;
            while (cursor.moveToNext()) {
                ab = ArticuloBase.createArticle(cursor.getInt(cursor.getColumnIndex("contentType")));
                ab.setId(cursor.getInt(cursor.getColumnIndex("newsId")));
                ab.setIdProducto(cursor.getInt(cursor.getColumnIndex("productId")));

                HubInfo hi = new HubInfo(ab.getTipo());
                hi.setStyleId(cursor.getInt(cursor.getColumnIndex("styleId")));
                hi.setColor(cursor.getString(cursor.getColumnIndex("styleBkgColor")));
                hi.setTextColor(cursor.getString(cursor.getColumnIndex("styleTxtColor")));
                ab.setHubInfo(hi);

                // Only children whose content row loads are kept; rails nested inside rails and
                // types 4 and 11 are dropped, since fillBaseArticle returns false for them.
                if (fillBaseArticle(ab))
                    childs.add(ab);
            }
            article.setChilds(childs);
        }
    }

    /**
     * Appends one Rieles row per child and saves each child's content; existing rows for this
     * rielId are not removed here, and saveArticles runs deletePortada first to clear them.
     */
    private void saveRiel(ArticuloRiel rl) {
        final long star = System.currentTimeMillis();
        ContentValues cv;
        List<ArticuloBase> childs = rl.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            ArticuloBase child = childs.get(i);
            cv = new ContentValues();
            cv.put("rielId", rl.getId());
            cv.put("newsId", child.getId());
            cv.put("productId", child.getIdProducto());
            cv.put("contentType", child.getTipo());
            cv.put("position", i);
            // Each child must carry a HubInfo, because its style fields are read without a null
            // check.
            cv.put("styleId", child.getHubInfo().getStyleId());
            cv.put("styleBkgColor", child.getHubInfo().getColor());
            cv.put("styleTxtColor", child.getHubInfo().getTextColor());
            db.insert("Rieles", null, cv);
            saveBaseArticle(child);
        }
    }

    /**
     * Web articles store their click URL in the sourceUrl column.
     */
    private void buildArticleWeb(ArticuloWeb a, Cursor c) {
        buildBaseArticle(a, c);
        a.setClickUrl(c.getString(c.getColumnIndex("sourceUrl")));
    }

    /**
     * Same lookup as fillArticle, on ArticleWebTable.
     */
    private boolean fillArticleWeb(ArticuloWeb article) {
        final long star = System.currentTimeMillis();
        boolean filled = false;
        String[] args = new String[]{String.valueOf(article.getId())};

        try (Cursor cursor = db.query("ArticleWebTable",
                null,
                "id = ? ",
                args, null, null, null)) {

            if (cursor.moveToNext()) {
                filled = true;
                buildArticleWeb(article, cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "fillArticleweb() " + e.getMessage());
        }
        return filled;
    }

    private void saveArticleWeb(ArticuloWeb a) {
        final long star = System.currentTimeMillis();
        ContentValues cv = getBaseArticleValues(a);
        cv.put("sourceUrl", a.getClickUrl());
        // addData is always written as 1 and is not read by buildArticleWeb.
        cv.put("addData", 1);

        String[] args = new String[]{String.valueOf(a.getId())};
        int updated = db.update("ArticleWebTable", cv, "id = ? ", args);
        if (updated == 0)
            db.insert("ArticleWebTable", null, cv);
    }

    /**
     * Deletes the news of a portada & all associated elements that are no longer referenced
     * - NoticiasSeccion
     * - Rieles
     * - ArticleTable
     * - ArticleVideoTable
     * - ArticleGalleryTable
     * - ArticleWebTable
     * - PrimeTable
     * - Extras
     * - IncludeRsTable
     * - ImpresaFoto
     */
    private void deletePortada(String idPortada) {
        final long start = System.currentTimeMillis();

        //Delete the rieles referenced by this portada
        StringBuilder sb = new StringBuilder();
        // Selects the rail ids that this portada links to in NoticiasSeccion; the portada id is
        // bound through the single ? parameter.
        sb.append("SELECT rielId");
        sb.append(" FROM Rieles");
        sb.append(" LEFT JOIN NoticiasSeccion ON ");
        sb.append("rielId");
        sb.append(" = ");
        sb.append("NoticiasSeccion.newsId");
        sb.append(" WHERE ");
        sb.append("NoticiasSeccion.sectionId");
        sb.append(" = ?");
        sb.append(" GROUP BY rielId");

        // Must run before the NoticiasSeccion rows are deleted, since after that the subquery no
        // longer finds this portada's rails.
        long affectedRieles = db.delete("Rieles", "rielId IN (" + sb + ")", new String[]{idPortada});

        //Delete models
        long affectedModels = db.delete("NoticiasSeccion", "sectionId = ? ", new String[]{idPortada});
        Log.w(TAG, "deletedRows:" + affectedModels);

        //Query for the articles of a table ([tbl]) that are no longer referenced
        sb = new StringBuilder();
        // Template whose [tbl] is replaced by each content table. The LEFT JOINs with IS NULL
        // checks keep only ids that no portada link, rail row, extras link or MyFolder entry
        // references; an article present only in MyFolder is therefore kept.
        sb.append("SELECT id");
        sb.append(" FROM [tbl]");
        sb.append(" LEFT JOIN NoticiasSeccion ON ");
        sb.append("id");
        sb.append(" = ");
        sb.append("NoticiasSeccion.newsId");

        sb.append(" LEFT JOIN Rieles ON ");
        sb.append("id");
        sb.append(" = ");
        sb.append("Rieles.newsId");

        sb.append(" LEFT JOIN Extras ON ");
        sb.append("id");
        sb.append(" = ");
        sb.append("Extras.IdExtra");

        sb.append(" LEFT JOIN MyFolder ON ");
        sb.append("id");
        sb.append(" = ");
        sb.append("MyFolder.idNews");

        sb.append(" WHERE ");
        sb.append("sectionId").append(" IS NULL ");
        sb.append(" AND ");
        sb.append("rielId").append(" IS NULL ");
        sb.append(" AND ");
        sb.append("IdArticulo").append(" IS NULL ");
        sb.append(" AND ");
        sb.append("MyFolder.contentType").append(" IS NULL ");
        sb.append(" GROUP BY id");

        String inQuery;
        long affectedArticles = 0;
        long affectedPrime = 0;
        long affectedExtras = 0;
        long affectedIncludes = 0;
        StringBuilder inValues = new StringBuilder();
        // Collects the orphaned ArticleTable ids into a comma-separated list first, because once
        // those rows are deleted the template query cannot find them again for the dependent
        // tables.
        try (Cursor cursor = db.rawQuery(sb.toString()
                .replace("[tbl]", "ArticleTable"), null)) {
            while (cursor.moveToNext()) {
                inValues.append(inValues.length() > 0 ? "," : "");
                inValues.append(cursor.getInt(cursor.getColumnIndex("id")));
            }
            // For example, ids 5 and 9 give " IN (5,9)", and the same clause is reused for the
            // article, prime, extras and include deletes.
            inQuery = " IN (" + inValues.toString() + ")";

            affectedArticles = db.delete("ArticleTable", "id" + inQuery, null);

            //Delete prime elements
            affectedPrime = db.delete("PrimeTable", "NewsId" + inQuery, null);

            //Delete Extras
            affectedExtras = db.delete("Extras", "IdArticulo" + inQuery, null);

            //Delete Included RS
            affectedIncludes = db.delete("IncludeRsTable", "NewsId" + inQuery, null);
        } catch (Exception e) {
            Log.e(TAG, "deletePortada() Not deleting Article data: " + e.getMessage());
        }
        /**
         * No necesitan delete en cascada porque solo se consultan de manera individual
         * */
        // Video
        long affectedVideos = db.delete("ArticleVideoTable", "id IN (" + sb.toString().replace("[tbl]", "ArticleVideoTable") + ")", null);

        //Galleries
        long affectedGall = 0;
        long affectedPhot = 0;
        inValues = new StringBuilder();
        // Gallery ids are likewise collected first so that their ImpresaFoto rows can be removed
        // with the same list after the galleries are gone.
        try (Cursor cursor = db.rawQuery(sb.toString()
                .replace("[tbl]", "ArticleGalleryTable"), null)) {
            while (cursor.moveToNext()) {
                inValues.append(inValues.length() > 0 ? "," : "");
                inValues.append(cursor.getInt(cursor.getColumnIndex("id")));
            }

            affectedGall = db.delete("ArticleGalleryTable", "id IN (" + inValues.toString() + ")", null);

            //borra las fotos eliminadas
            affectedPhot = db.delete("ImpresaFoto", "IdGaleria IN (" + inValues.toString() + ")", null);
        } catch (Exception e) {
            Log.e(TAG, "deletePortada() Not deleting Gallery data: " + e.getMessage());
        }


        // Video and web rows have no dependent tables, so they are deleted straight through the
        // subquery.
        long affectedWebs = db.delete("ArticleWebTable", "id IN (" + sb.toString().replace("[tbl]", "ArticleWebTable") + ")", null);


        // Logs the time taken and the row counts per table to help in tracing.
        final long elapsed = System.currentTimeMillis() - start;
        Log.w(TAG, "Deletion time " + elapsed + "ms " +
                "R:" + affectedRieles +
                ", A:" + affectedArticles +
                ", Pr:" + affectedPrime +
                ", Ex:" + affectedExtras +
                ", In:" + affectedIncludes +
                ", V:" + affectedVideos +
                ", G:" + affectedGall +
                ", Ph:" + affectedPhot +
                ", W:" + affectedWebs);
    }

    /**
     * Replaces a portada's article list in one transaction: old links and orphaned content are
     * deleted, then each article gets a NoticiasSeccion row with its layout and style, and its
     * content is saved by type. Any exception is logged and rolls everything back, including the
     * deletion.
     */
    void saveArticles(List<ArticuloBase> articulos, String pIdPortada) {
        final long star = System.currentTimeMillis();

        ContentValues cv;
        db.beginTransaction();
        try {
            deletePortada(pIdPortada);
            for (ArticuloBase ab : articulos) {
                cv = new ContentValues();
                cv.put("sectionId", pIdPortada);
                cv.put("newsId", ab.getId());
                cv.put("productId", ab.getIdProducto());
                cv.put("contentType", ab.getTipo());
                // Each article must carry a HubInfo, read here without a null check.
                cv.put("posDefault", ab.getHubInfo().getPos());
                cv.put("posA", ab.getHubInfo().getPosA());
                cv.put("posB", ab.getHubInfo().getPosB());
                cv.put("posC", ab.getHubInfo().getPosC());
                cv.put("posD", ab.getHubInfo().getPosD());
                cv.put("sizeA", ab.getHubInfo().getSizeA());
                cv.put("sizeB", ab.getHubInfo().getSizeB());
                cv.put("sizeC", ab.getHubInfo().getSizeC());
                cv.put("sizeD", ab.getHubInfo().getSizeD());
                cv.put("styleId", ab.getHubInfo().getStyleId());
                cv.put("styleName", ab.getHubInfo().getStyleName());
                // rielColor is written from getBorderColor, the same value stored in borderColor.
                cv.put("rielColor", ab.getHubInfo().getBorderColor());
                cv.put("color", ab.getHubInfo().getColor());
                cv.put("borderColor", ab.getHubInfo().getBorderColor());
                cv.put("textColor", ab.getHubInfo().getTextColor());
                long newRow = db.insert("NoticiasSeccion", null, cv);
                Log.i(TAG, "NST idPortada:" + pIdPortada + ", idNews:" + ab.getId() + ", row:" + newRow);
                // Saves the content after its link row; for rails this also writes the children
                // and their content.
                saveBaseArticle(ab);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "saveArticles()" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the articles related to provided idPortada
     */
    List<ArticuloBase> getArticulos(String idPortada) {
        // Rebuilds a portada's articles from NoticiasSeccion with no ORDER BY; the layout
        // positions travel in each HubInfo for the caller to use.
        final long star = System.currentTimeMillis();
        List<ArticuloBase> items = new ArrayList<>();

        Cursor cursor = null;
        ArticuloBase ab;
        String[] args = new String[]{idPortada};
        try {
            cursor = db.query("NoticiasSeccion",
                    null,
                    "sectionId = ? ",
                    args, null, null, null);

            while (cursor.moveToNext()) {
                int idNoticia = cursor.getInt(cursor.getColumnIndex("newsId"));
                String idP = cursor.getString(cursor.getColumnIndex("sectionId"));
                Log.i(TAG, "idP:" + idP + " , idNews:" + idNoticia);
                int type = cursor.getInt(cursor.getColumnIndex("contentType"));
                HubInfo hi = new HubInfo(type);
                ab = ArticuloBase.createArticle(type);
                ab.setId(cursor.getInt(cursor.getColumnIndex("newsId")));
                ab.setIdProducto(cursor.getInt(cursor.getColumnIndex("productId")));
                hi.setPos(cursor.getInt(cursor.getColumnIndex("posDefault")));
                hi.setPosA(cursor.getInt(cursor.getColumnIndex("posA")));
                hi.setPosB(cursor.getInt(cursor.getColumnIndex("posB")));
                hi.setPosC(cursor.getInt(cursor.getColumnIndex("posC")));
                hi.setPosD(cursor.getInt(cursor.getColumnIndex("posD")));
                hi.setSizeA(cursor.getInt(cursor.getColumnIndex("sizeA")));
                hi.setSizeB(cursor.getInt(cursor.getColumnIndex("sizeB")));
                hi.setSizeC(cursor.getInt(cursor.getColumnIndex("sizeC")));
                hi.setSizeD(cursor.getInt(cursor.getColumnIndex("sizeD")));
                hi.setStyleId(cursor.getInt(cursor.getColumnIndex("styleId")));
                hi.setStyleName(cursor.getString(cursor.getColumnIndex("styleName")));
                hi.setColor(cursor.getString(cursor.getColumnIndex("color")));
                hi.setBorderColor(cursor.getString(cursor.getColumnIndex("borderColor")));
                hi.setTextColor(cursor.getString(cursor.getColumnIndex("textColor")));
                ab.setHubInfo(hi);
                // The fill result is ignored, so each link row read adds an item even when its
                // content is missing or its type is 4 or 11.
                fillBaseArticle(ab);
                items.add(ab);
            }
        } catch (Exception e) {
            Log.e(TAG, "getArticulos()" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /**
     * Looks for an article in each of the content tables
     */
    ArticuloBase getArticle(int idArticle) {
        // Searches the four content tables in order and returns the first match, typed by the
        // table it was found in; an id found only in ArticleVideoTable gives an ArticuloVideo.
        // Returns null if no table has the id.
        Cursor cursor = null;
        ArticuloBase ab = null;
        String[] tables = {"ArticleTable",
                "ArticleVideoTable",
                "ArticleGalleryTable",
                "ArticleWebTable"};
        String[] args = new String[]{String.valueOf(idArticle)};
        for (String table : tables) {
            try {
                cursor = db.query(table, null, "id = ? ", args, null, null, null);
                if (cursor.moveToNext()) {
                    if ("ArticleTable".equals(table)) {
                        Articulo a = new Articulo();
                        ab = a;
                        a.setId(idArticle);
                        buildArticle(a, cursor);
                    } else if ("ArticleVideoTable".equals(table)) {
                        ArticuloVideo v = new ArticuloVideo();
                        ab = v;
                        v.setId(idArticle);
                        buildArticleVideo(v, cursor);
                    } else if ("ArticleGalleryTable".equals(table)) {
                        ArticuloGaleria g = new ArticuloGaleria();
                        ab = g;
                        g.setId(idArticle);
                        buildArticleGallery(g, cursor);
                    } else if ("ArticleWebTable".equals(table)) {
                        ArticuloWeb w = new ArticuloWeb();
                        ab = w;
                        w.setId(idArticle);
                        buildArticleWeb(w, cursor);
                    }
                    // Stops the search at the first table that has the id; the finally block still
                    // closes the cursor when the loop breaks.
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "findArticle() " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return ab;
    }

    /**
     * Routes an article to its save method by type code: 1 and 8 share ArticleTable, 4 and 11 are
     * skipped, and unknown codes are only logged.
     */
    void saveBaseArticle(ArticuloBase article) {
        switch (article.getTipo()) {
            //ArticleTable
            case 1:
                saveArticle((Articulo) article);
                break;

            // Opinion, ArticleTable
            case 8:
                saveArticle((Articulo) article);
                break;
            // ArticleVideoTable

            case 2:
                saveArticleVideo((ArticuloVideo) article);
                break;

            // Riel
            case 6:
                saveRiel((ArticuloRiel) article);
                break;
            // ArticleGalleryTable
            case 3:
                saveArticleGallery((ArticuloGaleria) article);
                break;
            // ArticleWebTable
            case 7:
                saveArticleWeb((ArticuloWeb) article);
                break;
            // Ignored
            case 4:
                break;

            case 11:
                break;
            default:
                Log.e(TAG, "saveBaseArticle() Unknown type: " + article.getTipo());
        }
    }

    /**
     * Obtiene los parametros de navegación para TR
     */
    List<MenuItem> getMenuTR(int pIs3idfp) {
        // Builds one menu item per section in Posicion order; the string Id is parsed by
        // Utils.coarseInt with 0 as its fallback argument.
        List<MenuItem> items = new ArrayList<>();
        MenuItem item;
        try (Cursor c = db.query("Seccion", null, null, null, null, null, "Posicion")) {
            while (c.moveToNext()) {
                item = new MenuItem();
                item.setId(Utils.coarseInt(c.getString(c.getColumnIndex("Id")), 0));
                item.setName(c.getString(c.getColumnIndex("Nombre")));
                // A value of 1 selects the UrlFeedTR column; any other value selects UrlPlay.
                if (pIs3idfp == 1)
                    item.setUrl(c.getString(c.getColumnIndex("UrlFeedTR")));
                else
                    item.setUrl(c.getString(c.getColumnIndex("UrlPlay")));
                items.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "getMenuTR(): " + e.getMessage());
        }
        return items;
    }

    /**
     * Deletes an element from MyFolder
     */
    void deleteFromMyFolder(int idNews) {
        // Removes only the folder link; the article's content stays until deletePortada finds it
        // unreferenced.
        int affectedRows = db.delete("MyFolder",
                "idNews = ? ",
                new String[]{String.valueOf(idNews)});
        Log.i(TAG, "deleteFromMyFolder() affectedRows:" + affectedRows);
    }

    /**
     * Saves an element to MyFolder
     */
    int saveToMyFolder(ArticuloBase article) {
        // Stays STATUS_ERROR only when the query or save throws; otherwise it takes the status
        // computed below.
        int save = STATUS_ERROR;
        Cursor cursor = null;
        String[] args = new String[]{String.valueOf(article.getId())};
        try {
            cursor = db.query("MyFolder", null, "idNews = ? ", args, null, null, null);
            int status = STATUS_ALREADY_SAVED;
            // Inserts only when no folder row exists for this id, so saving twice returns
            // STATUS_ALREADY_SAVED the second time.
            if (!cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("idNews", article.getId());
                cv.put("contentType", article.getTipo());
                cv.put("tipowss", article.getTipowss());
                long row = db.insert("MyFolder", null, cv);
                status = STATUS_SAVED;
                if (row < 0)
                    status = STATUS_ERROR;
                // The content is saved even when the folder insert failed.
                saveBaseArticle(article);
            }
            save = status;
        } catch (Exception e) {
            Log.e(TAG, "saveToMyFolder() " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return save;
    }

    /**
     * Lists the folder's items, keeping only those whose content loads, so rails and types 4 and
     * 11 never appear. The tipowss read here is overwritten by the fill for types whose table has
     * a tipowss column.
     */
    List<ArticuloBase> getMyFolder() {
        List<ArticuloBase> items = new ArrayList<>();
        try (Cursor cursor = db.query("MyFolder", null, null, null, null, null, null)) {
            ArticuloBase ab;
            boolean filled;
            while (cursor.moveToNext()) {
                ab = ArticuloBase.createArticle(cursor.getInt(cursor.getColumnIndex("contentType")));
                ab.setId(cursor.getInt(cursor.getColumnIndex("idNews")));
                ab.setTipowss(cursor.getString(cursor.getColumnIndex("tipowss")));
                filled = fillBaseArticle(ab);
                if (filled)
                    items.add(ab);
            }
        } catch (Exception e) {
            Log.e(TAG, "getMyFolder(): " + e.getMessage());
        }
        return items;
    }

    /**
     * Moves entries from MiCarpeta into MyFolder, building tipowss from the content type; an entry
     * of type 2 with id 40 gets "videolocal/40".
     */
    void recoverFav() {

        // The LEFT JOIN with idNews IS NULL keeps only MiCarpeta rows that have no MyFolder entry
        // yet, and id > 0 skips non-positive ids.
        try (Cursor cursor = db.rawQuery("SELECT * FROM MiCarpeta"
                + " LEFT JOIN MyFolder"
                + " ON id = idNews"
                + " WHERE idNews IS NULL "
                + " AND id > 0 ", null)) {
            String tipowss;
            int idFav;
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                idFav = cursor.getInt(cursor.getColumnIndex("id"));
                int type = cursor.getInt(cursor.getColumnIndex("tipocontenido"));
                switch (type) {
                    case 1:
                        tipowss = "articulo/" + idFav;
                        break;

                    case 2:
                        tipowss = "videolocal/" + idFav;
                        break;

                    case 3:
                        tipowss = "fotogaleria/" + idFav;
                        break;
                    default:
                        Log.w(TAG, "invalid contentType: " + type);
                        tipowss = null;
                }

                Log.w(TAG, "recoverFav() id:" + idFav + ", type:" + type + ", tipowss:" + tipowss);
                if (tipowss != null) {
                    cv.put("idNews", idFav);
                    cv.put("contentType", type);
                    cv.put("tipowss", tipowss);
                    // Update-then-insert keeps one MyFolder row per idNews.
                    int updated = db.update("MyFolder", cv,
                            "idNews = ? ",
                            new String[]{String.valueOf(idFav)});

                    if (updated == 0) {
                        long row = db.insert("MyFolder", null, cv);
                        boolean saved = row > 0;
                        Log.w(TAG, "recoverFav() " + (saved ? "correct " : "failed ") + row);
                    }

                    // Only migrated rows are removed, so entries of unknown type stay in MiCarpeta
                    // and are seen again on the next call.
                    db.delete("MiCarpeta",
                            "id = ? ",
                            new String[]{String.valueOf(idFav)});
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "recoverFav() " + e.getMessage());
        }
    }

    /**
     * Returns the tipowss of each folder entry whose content is in none of the four content
     * tables, or an empty array when all are present; query errors propagate to the caller.
     */
    String[] getMissingArts() {
        String query =
                "SELECT MyFolder.tipowss"
                        + " FROM MyFolder"
                        + " LEFT JOIN ArticleTable ON "
                        + "MyFolder.idNews = "
                        + "ArticleTable.id"
                        + " LEFT JOIN ArticleVideoTable ON "
                        + "MyFolder.idNews = "
                        + "ArticleVideoTable.id"
                        + " LEFT JOIN ArticleGalleryTable ON "
                        + "MyFolder.idNews = "
                        + "ArticleGalleryTable.id"
                        + " LEFT JOIN ArticleWebTable ON "
                        + "MyFolder.idNews = "
                        + "ArticleWebTable.id"
                        + " WHERE ArticleTable.id IS NULL "
                        + " AND ArticleVideoTable.id IS NULL "
                        + " AND ArticleGalleryTable.id IS NULL "
                        + " AND ArticleWebTable.id IS NULL ";

        String[] missing;
        try (Cursor cursor = db.rawQuery(query, null)) {
            // The array is sized from the row count, so each row fills one slot in order.
            missing = new String[cursor.getCount()];
            int count = 0;
            while (cursor.moveToNext()) {
                missing[count] = cursor.getString(cursor.getColumnIndex("tipowss"));
                count++;
            }
        }
        return missing;
    }

    /**
     * Delete all the elements from MyFolder
     *
     * @return Returns the number of deleted rows
     */
    public int deleteAllOfMyFolder() {
        // Clears every folder row but none of the content tables.
        return db.delete("MyFolder", null, null);
    }

    /**
     * Almacenar menú derecho
     */
    public boolean saveRightMenu(List<OpcionMenuTools> pLstOpciones) {
        // Same replace-all pattern as saveCategorias, for the RightMenu table; a null or empty
        // list returns false and keeps the old rows.
        boolean isSave = false;
        if (!Utils.isNullorEmptyList(pLstOpciones)) {
            db.beginTransaction();
            try {
                db.delete("RightMenu", null, null);
                ContentValues cv;
                for (OpcionMenuTools opc : pLstOpciones) {
                    cv = getRightMenuContent(opc);
                    db.insert("RightMenu", null, cv);
                }
                db.setTransactionSuccessful();
                isSave = true;
            } catch (SQLException e) {
                Log.e(TAG, "saveRightMenu(): " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return isSave;
    }

    /**
     * Get campo Right Menu
     */
    private ContentValues getRightMenuContent(OpcionMenuTools pOpc) {
        // Column values for one RightMenu row, read back by buildRightMenu.
        ContentValues cv = new ContentValues();
        cv.put("Id", pOpc.getId());
        cv.put("Title", pOpc.getTitle());
        cv.put("ImageUrl", pOpc.getImageURL());
        cv.put("Url", pOpc.getUrl());
        cv.put("Ma", pOpc.getMa());
        return cv;
    }

    /**
     * Obtiene el menu derecho
     */
    public List<OpcionMenuTools> getRightMenu(String pIdOpcion) {
        // Returns every RightMenu row whose Id equals the argument, in query order, or an empty
        // list on no match or error.
        List<OpcionMenuTools> lstOpciones = new ArrayList<>();
        try (Cursor c = db.query("RightMenu", null,
                "Id = ?", new String[]{pIdOpcion}, null, null, null)) {
            while (c.moveToNext()) {
                lstOpciones.add(buildRightMenu(c));
            }
        } catch (Exception e) {
            Log.w(TAG, "getRightMenu(): " + e.getMessage());
        }
        return lstOpciones;
    }

    /**
     * Obtiene Right Menu
     */
    private OpcionMenuTools buildRightMenu(Cursor cursor) {
        // Maps the current cursor row to an option; the cursor must contain all five columns.
        OpcionMenuTools opc = new OpcionMenuTools();
        opc.setId(cursor.getString(cursor.getColumnIndex("Id")));
        opc.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        opc.setImageURL(cursor.getString(cursor.getColumnIndex("ImageUrl")));
        opc.setUrl(cursor.getString(cursor.getColumnIndex("Url")));
        opc.setMa(cursor.getString(cursor.getColumnIndex("Ma")));
        return opc;
    }
}
