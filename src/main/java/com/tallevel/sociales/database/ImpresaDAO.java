/*
 * Persists the print-edition catalogue in SQLite and reads it back as model objects. saveGrupos
 * writes one ImpresaGrupos row for each SeccionImpresa of each group and stores the section's
 * index inside its group as Orden. savePaginas stores one ImpresaPagina row for each page of a
 * given idEI. The readers rebuild sections and pages from those rows through buildSeccion and
 * buildPagina, and match groups by idGrupo, Descripcion or idEI. Every method uses the one
 * SQLiteDatabase passed to the constructor, and SQL failures are logged and return empty or partly
 * filled results instead of throwing.
 */
package com.tallevel.sociales.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.sociales.objects.GrupoImpresa;
import com.tallevel.sociales.objects.MenuItem;
import com.tallevel.sociales.objects.PaginaImpresa;
import com.tallevel.sociales.objects.SeccionImpresa;
import com.tallevel.sociales.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/** Data access for EditionInteractiva (Impresa)
 */
public class ImpresaDAO {
	private final static String TAG = "ImpresaDAO";
	
	/**
	 * Shared by every read and write; the DAO never opens or closes it, so the caller owns its
	 * lifetime.
	 */
	private SQLiteDatabase db;
	
	public ImpresaDAO(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Builds one ImpresaGrupos row. The group's idGrupo and Descripcion are repeated on every
	 * section row of that group, and orden is the section's index within the group.
	 */
	private ContentValues getGrupoContent(SeccionImpresa seccion, String idGrupo, String grupo, int orden) {
		ContentValues values = new ContentValues();
		
		values.put("idGrupo", idGrupo);
		values.put("Descripcion", grupo);
		values.put("Nombre", seccion.getNombre());
		values.put("NombreOAS", seccion.getNombreOas());
		values.put("Display", seccion.getDisplay());
		values.put("Checksum", seccion.getChecksum());
		values.put("idEI", seccion.getId());
		values.put("FechaPub", seccion.getFechaPub());
		values.put("PaginasUnidas", seccion.getPaginasunidas());
		values.put("Aspecto", seccion.getAspecto());
		values.put("Periodicidad", seccion.getPeriodicidad());
		values.put("Directorio", seccion.getDirectorio());
		values.put("Prevista", seccion.getThumbnailUrl());
		values.put("Orden", orden);
		values.put("Libre", seccion.getLibre());
		values.put("urlc", seccion.getUrlCanonica());
		
		return values;
	}
	
	/**
	 * Builds one ImpresaPagina row keyed by the EI id, with orden as the page's index in the list
	 * so getPaginas can restore the original sequence.
	 */
	private ContentValues getPaginaContent(String id, PaginaImpresa pagina, int orden) {
		ContentValues values = new ContentValues();
		
		values.put("idEI", id);
		values.put("NumPag", pagina.getPie());
		values.put("ThumbUrl", pagina.getThumbnailUrl());
		values.put("PdfUrl", pagina.getPdfUrl());
		values.put("Is3FechaPub", pagina.getIs3fechapub());
		values.put("Is3IdFp", pagina.getIs3idfp());
		values.put("interactivaUrl", pagina.getInteractivaUrl());
		// The boolean is stored as 1 or 0, and buildPagina reads it back as the string "1" or "0".
		values.put("tabloide", pagina.isTabloide() ? 1 : 0);
		values.put("tipowss", pagina.getTipowss());
		values.put("Orden", orden);
		
		return values;
	}
	
	/**
	 * Replaces the whole stored catalogue with _grupos in one transaction. A null or empty list
	 * returns before anything is deleted, so the previous catalogue stays.
	 */
	public void saveGrupos(List<GrupoImpresa>_grupos) {
		if(Utils.isNullorEmptyList(_grupos))
			return;
		
		//clean tables
		db.beginTransaction();
		try {
			db.delete("ImpresaGrupos", null, null);
			// Pages are cleared as well, so after a new catalogue is saved no EI has pages until
			// savePaginas runs for it.
			db.delete("ImpresaPagina", null, null);
			
			for(int i=0; i<_grupos.size(); i++) {
				GrupoImpresa g = _grupos.get(i);
				List<SeccionImpresa> ls = g.getSecciones();
				
				for(int y=0; y<ls.size(); y++) {
					// y restarts at 0 for each group, so a group with sections A, B, C yields rows
					// with Orden 0, 1, 2, and the Orden = 0 queries below pick A. A failed insert
					// shows up as id -1 in the log rather than throwing.
					long id  = db.insert("ImpresaGrupos", null, getGrupoContent(ls.get(y), g.getIdGrupo(), g.getDescripcion(), y));
					Log.i(TAG, "saveGrupos("+ls.get(y).getNombre()+") "+id);
				}
			}
			db.setTransactionSuccessful();
			
		} catch(SQLException e) {
			Log.e(TAG, "saveGrupos() SQLException saving Impresa Grupos " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/** Get definition for main Impresa Menu item
	 * @param selection group id
	 * @return menu information
	 */
	public List<SeccionImpresa> getImpresaMenu(String selection) {
		List<SeccionImpresa> ls = new ArrayList<SeccionImpresa>();
		// Orden 0 is the first section of each group as written by saveGrupos, so this returns
		// only that section; try-with-resources closes the cursor.
		try (Cursor c = db.query("ImpresaGrupos", null, "idGrupo = ? AND Orden = ?",
				new String[]{selection, "0"}, null, null, null)) {
			
			while(c.moveToNext())
				ls.add(buildSeccion(c));
			
		} catch (SQLException se) {
			Log.e(TAG, "getImpresaMenu() reading all groups " + se.getMessage());
		}
		return ls;
	}
	
	public List<MenuItem> getMenuEI(String group) {
		List<MenuItem>ls = new ArrayList<MenuItem>();
		// A null group skips the query and returns an empty list.
		if(group!=null)
			try (Cursor c = db.query("ImpresaGrupos", null, "idGrupo = ? AND Orden = ?", 
					new String[] {group, "0"}, null, null, null)) {
				
				while(c.moveToNext()) {
					MenuItem i = new MenuItem();
					i.setId(Utils.coarseInt(c.getString(c.getColumnIndex("idEI")), 0));
					i.setName(c.getString(c.getColumnIndex("Nombre")));
					ls.add(i);
				}	
			} catch (SQLException se) {
				Log.e(TAG, "SQLe reading all groups " +se.getMessage());
			} 
		return ls;
	}
	
	/** Get one Impresa group
	 * @param description name of the group
	 */
	public GrupoImpresa getGrupoImpresa(String description) {
		GrupoImpresa gr = new GrupoImpresa();
		boolean info = false;
		
		// If no row matches, the result has an empty section list and no idGrupo or Descripcion.
		// If the query itself throws, setSecciones is never reached and the group has no section
		// list.
		try (Cursor c = db.query("ImpresaGrupos", null, "Descripcion = ?", new String[] {description}, null, null, "Orden")) {
			List<SeccionImpresa> sl = new ArrayList<SeccionImpresa>();
			gr.setSecciones(sl);
			
			while(c.moveToNext()) {
				// The group columns repeat on every row of the group, so they are read from the
				// first row only.
				if(!info) {
					gr.setIdGrupo(c.getString(c.getColumnIndex("idGrupo")));
					gr.setDescripcion(c.getString(c.getColumnIndex("Descripcion")));
					info = true;
				}
				sl.add(buildSeccion(c));
			}	
		} catch(SQLException se) {
			Log.e(TAG, "SQLe getting Impresa Group " + se.getMessage());
		}
		
		return gr;
	}
	
	/** Get all Impresa groups
	 */
	public List<GrupoImpresa> getAllGrupoImpresa() {
		List<GrupoImpresa> lgr = new ArrayList<GrupoImpresa>();
		
		// No ORDER BY is given, so the grouping below relies on rows with the same Descripcion
		// coming back next to each other, the way saveGrupos inserts them group by group.
		try(Cursor c = db.query("ImpresaGrupos", null, null, null, null, null, null)) {
			
			while(c.moveToNext()) {
				List<SeccionImpresa> ls = new ArrayList<SeccionImpresa>();
				GrupoImpresa gr = new GrupoImpresa();
				gr.setIdGrupo(c.getString(c.getColumnIndex("idGrupo")));
				gr.setDescripcion(c.getString(c.getColumnIndex("Descripcion")));
				// The Prevista value of the group's first row becomes the group cover.
				gr.setUrlCover(c.getString(c.getColumnIndex("Prevista")));
				lgr.add(gr);
				// Collects a run of consecutive rows with the same Descripcion. With rows X, X, Y,
				// this loop takes both X rows and stops when the cursor reaches Y.
				do {
					ls.add(buildSeccion(c));
				} while((c.moveToNext()) && (gr.getDescripcion().equals(c.getString(c.getColumnIndex("Descripcion")))));
				// Steps back one row so the outer moveToNext lands on the row that ended the run
				// (Y in the example). After the last row this returns to that row, and the outer
				// moveToNext then ends the loop.
				c.moveToPrevious();
				gr.setSecciones(ls);
			}
		} catch(SQLException se) {
			Log.e(TAG, "getAllGrupoImpresa() getting Impresa Group " + se.getMessage());
		}
		
		return lgr;
	}
	
	/** Get Groups by EI id
	 * @param _idEi EI id
	 */
	public GrupoImpresa getGrupoImpresaById(String _idEi) {
		GrupoImpresa gr = new GrupoImpresa();
		
		boolean info = false;
		
		// Only rows with this idEI are read, so the result holds just those sections, ordered by
		// Orden, not every section of the group.
		try (Cursor c = db.query("ImpresaGrupos", null, "idEI = ?", new String[] {_idEi}, null, null, "Orden")) {
			List<SeccionImpresa> sl = new ArrayList<SeccionImpresa>();
			gr.setSecciones(sl);
			
			while(c.moveToNext()) {
				if(!info) {
					gr.setIdGrupo(c.getString(c.getColumnIndex("idGrupo")));
					gr.setDescripcion(c.getString(c.getColumnIndex("Descripcion")));
					info = true;
				}
				sl.add(buildSeccion(c));
			}
		} catch(SQLException se) {
			Log.e(TAG, "getGrupoImpresaById() getting Impresa Group " + se.getMessage());
		}
		
		return gr;
	}
	
	/** Saves the pages for an EI, replacing the stored ones
	 * @param idEi EI id
	 */
	public void savePaginas(String idEi, List<PaginaImpresa>paginas) {
		// A null or empty id or page list returns without touching the stored pages.
		if(Utils.isNullorEmpty(idEi) || Utils.isNullorEmptyList(paginas))
			return;
		
		db.beginTransaction();
		try {
			// Only this EI's pages are removed, so other editions keep theirs. An exception before
			// setTransactionSuccessful rolls this delete back as well.
			db.delete("ImpresaPagina", "idEI = ?", new String[] {idEi});
			
			for(int i=0; i<paginas.size(); i++)
				db.insert("ImpresaPagina", null, getPaginaContent(idEi, paginas.get(i), i));
			
			db.setTransactionSuccessful();
			
		} catch(SQLException se) {
			Log.e(TAG, "savePaginas() SQLe saving paginas " + se.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	public List<PaginaImpresa> getPaginas(String idEstudio) {
		List<PaginaImpresa> lpi = new ArrayList<PaginaImpresa>();
		
		// Ordering by Orden restores the list order used by savePaginas, and an unknown id yields
		// an empty list.
		try (Cursor c = db.query("ImpresaPagina", null, "idEI = ?", new String[] {idEstudio}, null, null, "Orden")) {
			
			while(c.moveToNext())
				lpi.add(buildPagina(c));
			
		} catch(SQLException se) {
			Log.e(TAG, "getPaginas() getting paginas " + se.getMessage());
		}
		return lpi;
	}
	
	
	/****************** Help functions ***************/
	private GrupoImpresa buildGrupo(Cursor c) {
		GrupoImpresa gr = new GrupoImpresa();
		gr.setIdGrupo(c.getString(c.getColumnIndex("idGrupo")));
		gr.setDescripcion(c.getString(c.getColumnIndex("Descripcion")));
		return gr;
	}
	
	/**
	 * Maps one ImpresaGrupos row to a section by column name; the callers set idGrupo and
	 * Descripcion on the group themselves.
	 */
	private SeccionImpresa buildSeccion(Cursor c) {
		SeccionImpresa sec = new SeccionImpresa();
		sec.setNombre(c.getString(c.getColumnIndex("Nombre")));
		sec.setNombreOas(c.getString(c.getColumnIndex("NombreOAS")));
		sec.setDisplay(c.getString(c.getColumnIndex("Display")));
		sec.setChecksum(c.getString(c.getColumnIndex("Checksum")));
		sec.setId(c.getString(c.getColumnIndex("idEI")));
		sec.setFechaPub(c.getString(c.getColumnIndex("FechaPub")));
		sec.setPaginasunidas(c.getString(c.getColumnIndex("PaginasUnidas")));
		sec.setAspecto(c.getString(c.getColumnIndex("Aspecto")));
		sec.setPeriodicidad(c.getString(c.getColumnIndex("Periodicidad")));
		sec.setDirectorio(c.getString(c.getColumnIndex("Directorio")));
		sec.setThumbnailUrl(c.getString(c.getColumnIndex("Prevista")));
		sec.setUrlCanonica((c.getString(c.getColumnIndex("urlc"))));
		
		sec.setLibre(c.getString(c.getColumnIndex("Libre")));
		return sec;
	}
	
	private PaginaImpresa buildPagina(Cursor c) {
		PaginaImpresa pg = new PaginaImpresa();
		pg.setPie(c.getString(c.getColumnIndex("NumPag")));
		pg.setThumbnailUrl(c.getString(c.getColumnIndex("ThumbUrl")));
		pg.setPdfUrl(c.getString(c.getColumnIndex("PdfUrl")));
		pg.setIs3fechapub(c.getString(c.getColumnIndex("Is3FechaPub")));
		pg.setIs3idfp(c.getString(c.getColumnIndex("Is3IdFp")));
		pg.setInteractivaUrl(c.getString(c.getColumnIndex("interactivaUrl")));
		pg.setTabloide(c.getString(c.getColumnIndex("tabloide")));
		pg.setTipowss(c.getString(c.getColumnIndex("tipowss")));
		// imageUrl has no column of its own, so every read fills it from interactivaUrl.
		pg.setImageUrl(pg.getInteractivaUrl());
		return pg;
	}
}
