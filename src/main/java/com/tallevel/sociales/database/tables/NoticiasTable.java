/*
 * Defines the Noticias table that caches news items: column names as constants, a create method
 * that builds the table and a delete method that drops it. The column order in the CREATE
 * statement differs from the order of the constants. This has no effect on code that addresses
 * columns by name. create has no IF NOT EXISTS guard, so a rebuild has to run delete and then
 * create, which discards every cached row.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class NoticiasTable {

    private static final String TAG = "NoticiasTable";

    public static final String TABLE_NAME = "Noticias";

    public static final String COL_ID = "id";
    public static final String COL_IDPRODUCTO = "idproducto";
    public static final String COL_IDPLAZA = "idplaza";
    public static final String COL_TIPO = "tipo";
    public static final String COL_LIBRE = "libre";
    public static final String COL_TITULO = "titulo";
    public static final String COL_RESUMEN = "resumen";
    public static final String COL_CATEGORIA = "categoria";
    public static final String COL_FECHA_PUB = "fechaPub";
    public static final String COL_URL_CANONICA = "urlc";
    public static final String COL_IMAGEN = "imagen";
    public static final String COL_IS3IDFP = "is3idfp";
    public static final String COL_IS3FECHA = "is3fechapub";
    public static final String COL_TIPO_FORMATO = "tipoFormato";
    public static final String COL_SHARE_PATH = "sharePath";
    public static final String COL_TOT_FOTOGALERIAS = "totalFotogalerias";
    public static final String COL_TOT_VIDEOS = "totalVideos";
    public static final String COL_TOT_COMENTARIOS = "totalComentarios";

    public static final String COL_ID_CAT_PROGRAMA  = "idCatPrograma";
    public static final String COL_ID_PROGRAMA = "idPrograma";
    public static final String COL_FEED_URL = "feedUrl";
    public static final String COL_IT = "it";

    public static final String COL_TIPOELEMENTO = "tipoelemento";
    public static final String COL_TITULO_NOTA = "tituloNota";
    public static final String COL_AUTOR = "autor";
    public static final String COL_CIUDAD = "ciudad";
    public static final String COL_FECHA_HORA = "fechaHora";
    public static final String COL_CONTENIDO = "contenido";

    public static final String COL_MP3 = "mp3";
    public static final String COL_MP3_TIPOWSS = "mp3Tipowss";
    public static final String COL_OAS = "isOas";
    public static final String COL_URL = "url";

    private NoticiasTable() {}

    public static void create(SQLiteDatabase db) {
        // In SQLite, declaring id INTEGER PRIMARY KEY makes it the rowid. Inserting an id that
        // already exists fails with a constraint error, and a null id receives the next free
        // rowid. Only tipo is NOT NULL. totalComentarios has TEXT affinity, so a numeric count
        // written there is stored as text. totalFotogalerias and totalVideos are INTEGER.
        String query = "CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_IDPRODUCTO + " INTEGER, "
                + COL_TIPO + " INTEGER NOT NULL, "
                + COL_LIBRE + " INTEGER, "
                + COL_TITULO + " TEXT, "
                + COL_RESUMEN + " TEXT, "
                + COL_CATEGORIA + " TEXT, "
                + COL_FECHA_PUB + " TEXT, "
                + COL_TIPO_FORMATO + " TEXT, "
                + COL_URL_CANONICA + " TEXT, "
                + COL_IMAGEN + " TEXT, "
                + COL_IS3IDFP + " TEXT, "
                + COL_IS3FECHA + " TEXT, "
                + COL_SHARE_PATH + " TEXT, "
                + COL_TOT_COMENTARIOS + " TEXT, "
                + COL_TOT_FOTOGALERIAS + " INTEGER, "
                + COL_TOT_VIDEOS + " INTEGER, "
                + COL_ID_PROGRAMA + " INTEGER, "
                + COL_ID_CAT_PROGRAMA + " INTEGER, "
                + COL_FEED_URL + " TEXT, "
                + COL_IT + " TEXT, "
                + COL_IDPLAZA + " TEXT, "
                + COL_TIPOELEMENTO + " TEXT, "
                + COL_TITULO_NOTA + " TEXT, "
                + COL_AUTOR + " TEXT, "
                + COL_CIUDAD + " TEXT, "
                + COL_FECHA_HORA + " TEXT, "
                + COL_CONTENIDO + " TEXT, "
                + COL_MP3 + " TEXT, "
                + COL_MP3_TIPOWSS + " TEXT, "
                + COL_OAS + " INTEGER, "
                + COL_URL + " TEXT);";
        db.execSQL(query);
    }

    public static void delete(SQLiteDatabase db) {
        // IF EXISTS lets this run on a database without the table and not throw. create must run
        // afterwards before the table is used again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
