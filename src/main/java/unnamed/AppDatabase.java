/*
 * Wraps a SQLite table of apps, keyed by package name, whose schema comes from AppDatabaseHelper.
 * open() must run before any other call, because every query and update uses the database field
 * that open() sets; close() releases the helper. Each operation catches its own exceptions and
 * returns a fallback value instead of throwing.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class AppDatabase {

	private final Context context;
	private final AppDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	
	public AppDatabase(Context c){
		context = c;
		dbHelper = new AppDatabaseHelper(context);
	}

    /**
     * Returns the new row id, or -1 when the insert fails or throws, for example before open().
     * The packageName index is not unique, so inserting a package that already exists adds a
     * second row.
     */
    public long insertApp(String packageName, String label) {
        long ret = -1;
        try {
        	ContentValues values = new ContentValues();
        	values.put(AppDatabaseHelper.PACKAGENAME, packageName);
        	values.put(AppDatabaseHelper.LABEL, label);
        	ret = database.insert(AppDatabaseHelper.TABLE_NAME, null, values);
        } catch (Exception e) { }
        return ret;
    }
    
    public AppDatabase open(){
    	database = dbHelper.getWritableDatabase();
    	return this;
    }
    
    /**
     * True only if at least one row matched; zero matches or an exception give false.
     */
    public boolean deleteApp(String packageName){
    	boolean deleted = true;
    	try {
    		deleted = database.delete(AppDatabaseHelper.TABLE_NAME, AppDatabaseHelper.PACKAGENAME + " = ?", new String[]{packageName})>0;
    	} catch (Exception e){ deleted = false; }
    	return deleted;
    }
    
    /**
     * Sets the flag on every row with this package name. Returns false when no row matched or the
     * update threw.
     */
    public boolean setLinkInProgress(String packageName, int linkInProgress){
    	boolean updated = true;
    	try {
    		ContentValues values = new ContentValues();
    		values.put(AppDatabaseHelper.LINK_IN_PROGRESS, linkInProgress);
    		updated = database.update(AppDatabaseHelper.TABLE_NAME, values, AppDatabaseHelper.PACKAGENAME + " = ?", new String[]{packageName})>0;
    	} catch (Exception e){ updated = false; }
    	return updated;
    }
    
    /**
     * Reads the first matching row only. Returns 0 when no row exists or the query throws.
     */
    public int getLinkInProgress(String packageName){
    	Cursor cur = null;
    	int ret = 0;
    	try {
    		String columns[] = {AppDatabaseHelper.LINK_IN_PROGRESS};
    		cur = database.query(AppDatabaseHelper.TABLE_NAME, columns, AppDatabaseHelper.PACKAGENAME + " = ?", new String[]{packageName}, null, null, null, null);
    		if (cur.getCount()==0) {
    			cur.close();
    			return ret;
    		}
    		cur.moveToFirst();
    		ret = cur.getInt(0);
    	} catch (Exception e){ }
    	if (cur != null) cur.close();
    	return ret;
    }
    
    /**
     * Three outcomes: the stored label of the first matching row, an empty string when no row
     * matches, or the package name itself when the query throws.
     */
    public String getLabel(String packageName){
    	Cursor cur = null;
    	String ret = packageName;
    	try {
    		String columns[] = {AppDatabaseHelper.LABEL};
    		cur = database.query(AppDatabaseHelper.TABLE_NAME, columns, AppDatabaseHelper.PACKAGENAME + " = ?", new String[]{packageName}, null, null, null, null);
    		if (cur.getCount()==0) {
    			ret = "";
    			cur.close();
    			return ret; 
    		}
    		cur.moveToFirst();
    		
    		ret = cur.getString(0);
    	} catch (Exception e){ }
    	if (cur != null) cur.close();
    	return ret;
    }
    
    /**
     * Total row count; 0 when the count fails.
     */
    public long countApps(){
    	long ret = 0;
    	try {
    		ret = DatabaseUtils.queryNumEntries(database, AppDatabaseHelper.TABLE_NAME);
    	} catch (Exception e){ }
    	return ret;
    }
    
    /**
     * Closes through the helper, which owns the database opened in open().
     */
    public void close(){
    	dbHelper.close();
    }
}
