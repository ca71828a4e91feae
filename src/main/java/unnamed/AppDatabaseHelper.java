/*
 * Creates the schema for the apps table on first open. Each package gets one row holding its
 * label, an icon, three link flags and an in-progress flag, plus a non-unique index on packageName
 * for the lookups AppDatabase performs. The version is 1 and onUpgrade does nothing, so raising
 * DATABASE_VERSION alone would leave the existing table unchanged.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AppDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Link2SD.db";
    private static final int DATABASE_VERSION = 1;

    /** Start table/column names */
    // Table - apps
    static final String TABLE_NAME = "apps";
    // linkInProgress : Type = Integer
    static final String LINK_IN_PROGRESS = "linkInProgress";
    static final String LABEL = "label";
    static final String PACKAGENAME = "packageName";
    // Index on PACKAGENAME
    private static final String PACKAGENAME_INDEX_NAME = "apps_packageName_idx";
	private static final String PACKAGENAME_INDEX_CLAUSE = "ON " + TABLE_NAME + "(" + PACKAGENAME + ")";
    /** End table/column names */
    
    AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The icon column and the three linked columns are named inline here; only packageName is
        // declared not null.
        database.execSQL("create table " + TABLE_NAME + " (_id" + " integer primary key autoincrement, " + 
        		PACKAGENAME + " text not null, " + 
        		LABEL + " text, " + 
        		"icon" + " blob, " + 
        		"apkLinked" + " integer, " +
        		"dexLinked" + " integer, " +
        		"libLinked" + " integer, " +
        		LINK_IN_PROGRESS + " integer);");
        database.execSQL("CREATE INDEX " + PACKAGENAME_INDEX_NAME + " " + PACKAGENAME_INDEX_CLAUSE + ";");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
