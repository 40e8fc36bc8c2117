/*
 * Stores style definitions in the SQLite table Styles as one row per style property, and rebuilds
 * them as Style objects keyed by name. saveStyles replaces the whole table in one transaction and
 * builds each row through getStyleContent. getStyleList reads the rows of group 0 plus one
 * requested group, sorted so that buildStyles can gather consecutive rows into a Style and fill
 * each Property through buildProperty. hasStyles only reports whether any row exists.
 */
package com.tallevel.sociales.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.sociales.objects.Style;
import com.tallevel.sociales.objects.Style.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StylesDAO {
    private static final String TAG = "StylesDAO";

    private static final String TAG_TITLE = "title";
    private static final String TAG_RESUME = "resume";
    private static final String TAG_BORDER = "border";
    private static final String TAG_CATEGORY = "category";

    private static final String[] TAG_PARAMS_CONTROL = {TAG_TITLE
    	, TAG_RESUME
    	, TAG_BORDER
    	, TAG_CATEGORY
    };

    /**
     * The caller supplies this handle, and every method runs its SQL against it; this class never
     * opens or closes it.
     */
    private SQLiteDatabase db;
    /**
     * @param db SQLiteDatabase to perform database operations
     */
    public StylesDAO(final SQLiteDatabase db){
    	this.db = db;
    }

    /**
     * Copies the eight per-property integer columns of the cursor's current row into prop. The
     * names match the keys getStyleContent writes, and bold and always, written from boolean
     * getters, are read back as ints.
     */
    private void buildProperty(final Property prop, final Cursor cursor ){
	    
	    prop.setColor(cursor.getInt(cursor.getColumnIndex("color")));
	    prop.setBgColor(cursor.getInt(cursor.getColumnIndex("bgcolor")));
	    prop.setSize(cursor.getInt(cursor.getColumnIndex("size")));
	    prop.setMaring(cursor.getInt(cursor.getColumnIndex("margin")));
	    prop.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
	    prop.setBold(cursor.getInt(cursor.getColumnIndex("bold")));
	    prop.setAlways(cursor.getInt(cursor.getColumnIndex("always")));
	    prop.setScale(cursor.getInt(cursor.getColumnIndex("scale")));
    }
    
    private Map<String,Style> buildStyles(Cursor cursor ){
        Map<String, Style> styles = new HashMap<String, Style> ();
        
        // Starting at -1 makes the first row open a new Style whenever its styleId has any other
        // value.
        int id = -1;
        Style style = null;
        // each row is one property; rows of the same style are consecutive
        while(cursor.moveToNext()){
        	
        	int idStyle = cursor.getInt(cursor.getColumnIndex("styleId"));
        	// A new Style starts only when styleId changes. For example, rows with styleId 3, 3, 5
        	// give two styles, and the first receives two properties. Since the map is keyed by
        	// name, a later style with a name already seen replaces the earlier entry.
        	if (id != idStyle) {
        		String name = cursor.getString(cursor.getColumnIndex("style")) ;
        		style = Style.getStyle("", name);
        		style.setLayout(cursor.getInt(cursor.getColumnIndex("layout")));
        		style.setId(idStyle);
        		style.setGroup(cursor.getInt(cursor.getColumnIndex("grupo")));
        		styles.put(name, style);
        		id = idStyle;
        	}
        	String nProp = cursor.getString(cursor.getColumnIndex("property"));
        	Property prp = style.getProperty(nProp);
        	buildProperty(prp, cursor);
            	
        }
        
        return styles;
    }

    /**
     * Returns true only after the table was cleared and every property row inserted in one
     * transaction. If isNullorEmptyList reports true, or any exception occurs, the transaction is
     * never marked successful, so endTransaction rolls back the delete too and false is returned.
     */
    public boolean saveStyles(final List<Style> pLtStyles){
    	boolean result = false;
    	db.beginTransaction();
    	try {
    		if(!Utilities.isNullorEmptyList(pLtStyles)){
                db.delete("Styles", null, null);
    			
                for (Style st : pLtStyles ){
                	int layout = st.getLayout();
	            	String stName = st.getName();
	            	Map<String, Property> properties = st.getProperties();
	            	Set<String> propertyNames = properties.keySet();

	            	for( String spName :  propertyNames ){
	            		Property prop = properties.get(spName);
	            		// The style-level fields (name, group, layout and id) are repeated on each
	            		// of the style's property rows, which is what lets buildStyles reassemble
	            		// them.
	            		ContentValues cv = getStyleContent(prop, stName, st.getGroup(), layout, st.getId());
	            		db.insert("Styles", null, cv);
	            	}
                }
            	
                // This must run before endTransaction in finally; without it the delete and all
                // inserts are rolled back.
                db.setTransactionSuccessful();
                result = true;
    		}
    	} catch (Exception e) {
    		Log.e(TAG, "Ex saving styles "+e.getMessage());
    	} finally {
    		db.endTransaction();    		
    	}
    	
    	return result;
    }
    

	/**
	 * Method tells whether there are Styles in the Styles table
	 * @return boolean indicating whether Styles exist
	 */
	public boolean hasStyles() {
		// Counts property rows, not distinct styles. An empty table, a missing result row or a
		// SQLException leaves elements at 0 and gives false.
		boolean response = false;
		final String count = " COUNT(*) ";
		int elements = 0;
		Cursor cursor = null;
		try {
			StringBuilder select = new StringBuilder("SELECT ");
			select.append(count);
			select.append(" FROM ").append("Styles");
			cursor = db.rawQuery(select.toString(), null);
			if (cursor.moveToFirst()) {
				elements = cursor.getInt(0);
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e(TAG, "Ex counting styles "+ e.getMessage());
		}
		if(elements>0){
			response=true;
		}
		return response;	
	}	

	
	/**
	 * Rows of group 0 are returned for every group. For group 2, the arguments "0" and "2" are
	 * bound, and sorting by grupo puts the group 0 rows first, so a group 2 style with the same
	 * name replaces the shared one in the map. On an exception the map stays empty, because styles
	 * is only reassigned after buildStyles returns.
	 */
	public Map <String,Style> getStyleList(int group){
		Map <String,Style> styles = new HashMap <String,Style>();
        
        try{
        	String selection = "grupo" + " = ? OR " + "grupo" + " = ?";
        	// Sorting by grupo and then styleId keeps each style's rows next to each other, which
        	// buildStyles depends on, provided a styleId is not stored under two grupo values.
        	Cursor cursor = db.query("Styles", null, selection, new String[] {"0", String.valueOf( group )}, null, null, "grupo" + ", " + "styleId");
         
        	styles = buildStyles(cursor);
        	
        	cursor.close();
         } catch(Exception e) {
        	 Log.e(TAG, "Exception retrieving config " + e.getMessage());
         }
         
        return styles;
	   
	}
	

    /**
     * Builds the insert row for one property, using the column names that buildStyles and
     * buildProperty read back.
     */
    private ContentValues getStyleContent(final Property prop, final String name, int grupo, int layout, int id){
	    ContentValues content = new ContentValues();
	    
	    content.put("style", name);
	    content.put("property", prop.getName());
	    content.put("styleId", id);
	    content.put("grupo", grupo);
	    content.put("color", prop.getColor());
	    content.put("bgcolor", prop.getBgColor());
	    content.put("size", prop.getSize());
	    content.put("margin", prop.getMaring());
	    content.put("radius", prop.getRadius());
	    content.put("bold", prop.isBold());
	    content.put("always", prop.isAlways());
	    content.put("layout", layout); 
	    content.put("scale", prop.getScale());

	    return content;
    }
}
