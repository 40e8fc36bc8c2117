/*
 * Opens the app's SQLite file through SQLiteOpenHelper and defines how its tables are created and
 * upgraded. The schema version is the app's version code, so a fresh install runs onCreate, and
 * any build with a higher code runs onUpgrade once on the next open. Each table class holds its
 * own SQL. This class decides which tables exist, and on upgrade whether a table receives the old
 * and new versions or is rebuilt through delete and create.
 */
package com.tallevel.sociales.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallevel.grdroid.ads.AdConfigTable;
import com.tallevel.grdroid.ads.DefaultKeywordsTable;
import com.tallevel.grdroid.ads.NexusCatalogTable;
import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.InfoGR;
import com.tallevel.sociales.database.tables.AdConfigNoticiasTable;
import com.tallevel.sociales.database.tables.ArticleGalleryTable;
import com.tallevel.sociales.database.tables.ArticleTable;
import com.tallevel.sociales.database.tables.ArticleVideoTable;
import com.tallevel.sociales.database.tables.ArticleWebTable;
import com.tallevel.sociales.database.tables.CategoriaSeccionTable;
import com.tallevel.sociales.database.tables.ConfigsTable;
import com.tallevel.sociales.database.tables.ExtraItemTable;
import com.tallevel.sociales.database.tables.ExtrasTable;
import com.tallevel.sociales.database.tables.FotosTable;
import com.tallevel.sociales.database.tables.ImpresaGruposTable;
import com.tallevel.sociales.database.tables.ImpresaPaginaTable;
import com.tallevel.sociales.database.tables.IncludeRsTable;
import com.tallevel.sociales.database.tables.MCFotosTable;
import com.tallevel.sociales.database.tables.MiCarpetaTable;
import com.tallevel.sociales.database.tables.MyFolderTable;
import com.tallevel.sociales.database.tables.NoticiasSeccionTable;
import com.tallevel.sociales.database.tables.NoticiasTable;
import com.tallevel.sociales.database.tables.PrimeTable;
import com.tallevel.sociales.database.tables.RielTable;
import com.tallevel.sociales.database.tables.RightMenuTable;
import com.tallevel.sociales.database.tables.SeccionesTable;
import com.tallevel.sociales.database.tables.StylesTable;
import com.tallevel.sociales.database.tables.VideoTable;

public class SocialesDatabase extends SQLiteOpenHelper {
    /**
     * The name of the file in the app's database directory; renaming it would make the helper
     * create a new, empty database.
     */
    private static final String DATABASE_NAME = "sociales_Android.db";

    /**
     * Package-private, so only code in this package can create the helper. No onDowngrade is
     * defined, so opening with a lower version code than the stored one makes SQLiteOpenHelper
     * throw, and a version below 1 is rejected outright.
     */
    SocialesDatabase(Context context) {
        super(context, DATABASE_NAME, null, InfoGR.getVersionCode(context));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Configs, MiCarpeta and MCFotos are created here but not named in onUpgrade, so an
        // upgrade leaves their schema and rows as they were.
        ConfigsTable.create(db);
        MiCarpetaTable.create(db);
        MCFotosTable.create(db);
        AdConfigTable.onCreate(db);
        NexusCatalogTable.onCreate(db, false);
        DefaultKeywordsTable.onCreate(db, false);
        StylesTable.create(db);
        AdConfigNoticiasTable.onCreate(db);
        CategoriaSeccionTable.onCreate(db);
        FotosTable.create(db);
        IncludeRsTable.create(db);
        NoticiasSeccionTable.create(db);
        NoticiasTable.create(db);
        PrimeTable.create(db);
        RielTable.create(db);
        SeccionesTable.onCreate(db);
        VideoTable.create(db);
        ExtrasTable.create(db);
        ExtraItemTable.create(db);
        ImpresaGruposTable.create(db);
        ImpresaPaginaTable.create(db);
        RightMenuTable.onCreate(db);
        ArticleTable.create(db);
        ArticleVideoTable.create(db);
        ArticleGalleryTable.create(db);
        ArticleWebTable.create(db);
        MyFolderTable.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SocialesDatabase.class.getName(),
                "Upgrading database from version " + oldVersion + " to " +
                        newVersion);
        AdConfigTable.onUpgrade(db, oldVersion, newVersion);
        NexusCatalogTable.onUpgrade(db, oldVersion, newVersion, false);
        DefaultKeywordsTable.onUpgrade(db, oldVersion, newVersion, false);
        // Styles, NoticiasSeccion, Noticias, Riel and Video go through delete and then create on
        // every upgrade, whatever oldVersion is; the other tables receive both versions and decide
        // for themselves.
        StylesTable.delete(db);
        StylesTable.create(db);
        AdConfigNoticiasTable.onUpgrade(db, oldVersion, newVersion);
        CategoriaSeccionTable.onUpgrade(db, oldVersion, newVersion);
        FotosTable.onUpgrade(db, oldVersion, newVersion);
        IncludeRsTable.onUpgrade(db, oldVersion, newVersion);
        NoticiasSeccionTable.delete(db);
        NoticiasSeccionTable.create(db);
        NoticiasTable.delete(db);
        NoticiasTable.create(db);
        PrimeTable.upgrade(db, oldVersion, newVersion);
        RielTable.delete(db);
        RielTable.create(db);
        SeccionesTable.onUpgrade(db, oldVersion, newVersion);
        VideoTable.delete(db);
        VideoTable.create(db);
        ExtrasTable.onUpgrade(db, oldVersion, newVersion);
        ExtraItemTable.onUpgrade(db, oldVersion, newVersion);
        ImpresaGruposTable.onUpgrade(db, oldVersion, newVersion);
        ImpresaPaginaTable.onUpgrade(db, oldVersion, newVersion);
        // This call gets no version numbers, so it runs the same way on every upgrade.
        RightMenuTable.onUpgrade(db);
        ArticleTable.onUpgrade(db, oldVersion, newVersion);
        ArticleVideoTable.onUpgrade(db, oldVersion, newVersion);
        ArticleGalleryTable.onUpgrade(db, oldVersion, newVersion);
        ArticleWebTable.onUpgrade(db, oldVersion, newVersion);
        MyFolderTable.onUpgrade(db, oldVersion, newVersion);
    }
}
