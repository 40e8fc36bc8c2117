/*
 * Stores the items of the Mi Carpeta feature in SQLite, with item rows in MiCarpeta and their
 * photos in MCFotos, both keyed by the same id. The read methods query by id or position, map rows
 * through the build helpers and close each cursor themselves. savePhotos and the delete helpers
 * wrap their writes in a transaction and return whether it committed. On any exception the methods
 * log it and return an empty list, null, an empty Articulo or false, depending on the method.
 */
package com.tallevel.sociales.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.sociales.objects.Articulo;
import com.tallevel.sociales.objects.Foto;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for the (Mi) Carpeta feature
 */

public class MiCarpetaDAO {
    private static final String TAG = "GR_CAMCDAO";

    /**
     * Owned by the caller; no method here opens or closes it.
     */
    private SQLiteDatabase db;

    protected MiCarpetaDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /***************** Create Items *****************/
    private ContentValues getArticuloContent(Articulo a, String section, int categoryid, int videotype, int position) {
        return new ContentValues(13);
    }

    private ContentValues getPhotoContent(String section, Foto f) {
        return new ContentValues();
    }

    private boolean saveItem(Articulo a, String section, int tipoItem, int position) {
        return false;
    }

    /**
     * Inserts every photo under the same id in one transaction. It returns true only after
     * setTransactionSuccessful has run, and an exception rolls back the photos inserted so far.
     */
    private boolean savePhotos(String id, List<Foto> newPhotos) {
        boolean saved = false;
        try {
            db.beginTransaction();
            for (int i = 0; i < newPhotos.size(); i++) {
                db.insert("MCFotos", null, getPhotoContent(id, newPhotos.get(i)));
            }
            db.setTransactionSuccessful();
            saved = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception saving to Mi Carpeta " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return saved;
    }
    /********** Interface for saving items **********/

    final boolean saveArticulo(Articulo a, String _section) {
        return false;
    }

    final boolean saveFoto(Articulo article, String _section, Foto foto) {
        return false;
    }

    final boolean saveGaleria(Articulo a, String _section) {
        return false;
    }

    /********************* Read Items *******************/
    final List<Articulo> getCarpetaList() {
        // Ordering by orden returns the folder in its stored sequence. If an exception occurs
        // midway, the rows read before it are still returned.
        List<Articulo> ls = new ArrayList<Articulo>();

        try {
            Cursor c = db.query("MiCarpeta", null, null, null, null, null, "orden");
            while (c.moveToNext())
                ls.add(buildMCHeader(c));
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting MC list " + e.getMessage());
        }

        return ls;
    }

    final Articulo getArticulo(String id) {
        // Starts from an empty Articulo, so a missing id returns an empty object rather than null,
        // unlike getItemById.
        Articulo a = new Articulo();
        try {
            Cursor c = db.query("MiCarpeta", null, "id = ?", new String[]{id}, null, null, null);

            if (c.moveToNext())
                a = buildArticulo(c);
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception reading new detail from Carpeta " + e.getMessage());
        }
        return a;
    }

    final List<Foto> getGallery(String id) {
        List<Foto> lf = new ArrayList<Foto>();
        try {
            // The photos of one item come back ordered by posicion.
            Cursor c = db.query("MCFotos", null, "id = ?", new String[]{id}, null, null, "posicion");

            while (c.moveToNext())
                lf.add(buildPhoto(c));
            c.close();

        } catch (Exception e) {
            Log.e(TAG, "Exception reading galery detail " + e.getMessage());
        }
        return lf;
    }

    private Articulo getItemById(String id) {
        // Stays null when no row has this id or the query fails.
        Articulo a = null;
        try {
            Cursor c = db.query("MiCarpeta", null, "id = ?", new String[]{id}, null, null, null);
            if (c.moveToNext())
                a = buildArticulo(c);
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting MC item by id " + e.getMessage());
        }
        return a;
    }

    private int getMaxPosition() {
        // Stays 0 when the table is empty or the query fails; otherwise it takes orden from the
        // last row the cursor returns.
        int pos = 0;

        try {
            Cursor c = db.query("MiCarpeta", new String[]{"orden"}, null, null, null, null, null);

            if (c.moveToLast())
                pos = c.getInt(c.getColumnIndex("orden"));
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting Max position " + e.getMessage());
        }
        return pos;
    }

    final Foto getPhoto(String id, int position) {
        // Stays null when this id has no photo at the given position.
        Foto f = null;

        try {
            Cursor c = db.query("MCFotos", null, "id = ? AND posicion = ?", new String[]{id, String.valueOf(position)}, null, null, null);

            if (c.moveToNext())
                f = buildPhoto(c);
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception reading photo " + e.getMessage());
        }
        return f;
    }

    /************** Delete Items **************/

    final boolean deleteItem(String section) {
        return false;
    }

    private boolean deleteArticulo(String section) {
        // Reports true even when no row had this id, because the count returned by delete is not
        // checked.
        boolean deleted = false;

        try {
            db.beginTransaction();
            db.delete("MiCarpeta", "id = ?", new String[]{section});
            db.setTransactionSuccessful();
            deleted = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception deleting item MC " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return deleted;
    }

    private boolean deleteGaleria(String section) {
        boolean deleted = false;
        try {
            // deleteArticulo commits its own transaction before this one begins, so the MiCarpeta
            // row is already gone if deleting the photos then fails.
            deleteArticulo(section);
            db.beginTransaction();
            db.delete("MCFotos", "id = ?", new String[]{section});
            db.setTransactionSuccessful();
            deleted = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception deleting Galería item " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return deleted;
    }

    private boolean deletePhoto(String section, int position) {
        boolean deleted = false;
        try {
            db.beginTransaction();
            // Both deletes share one transaction, so an exception in either rolls back both.
            db.delete("MiCarpeta", "id = ? AND position = ?", new String[]{section, String.valueOf(position)});
            db.delete("MCFotos", "id = ? AND posicion = ?", new String[]{section, String.valueOf(position)});
            db.setTransactionSuccessful();
            deleted = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception deleting FOTO item " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return deleted;
    }

    /********** Help functions *****************/
    private Articulo buildArticulo(Cursor c) {
        Articulo a = new Articulo();
        return a;
    }

    private Articulo buildMCHeader(Cursor c) {
        Articulo h = new Articulo();
        return h;
    }

    private Foto buildPhoto(Cursor c) {
        Foto f = new Foto();
        return f;
    }
}
