/*
 * Manages the app's SQLite file through SQLiteOpenHelper. Creation builds the message, driver and
 * deleted-attendant tables, upgrades go to the message and driver tables, and onOpen keeps the
 * handle for getDb.
 */
package smart.dblayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper
{
    public SQLiteDatabase mSQLiteDatabase;
 
    private static SQLiteOpenHelper mSQLiteHelper;
    Context context;
    public OpenHelper(Context con)
    {
    	 // Database file name and schema version. Raising the version makes SQLiteOpenHelper
    	 // call onUpgrade for existing databases.
    	 super(con, DataConstants.DATABASE_NAME, null, DataConstants.DATABASE_VERSION);
    	 this.context = con;
    	 
    }
 
    
    /**
     * An already open handle is kept as is; otherwise the file is reopened read-write by its
     * DATABASE_NAME.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        if(!db.isOpen())
        	mSQLiteDatabase = SQLiteDatabase.openDatabase(DataConstants.DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        else
        	mSQLiteDatabase = db;
    }
 
    public SQLiteDatabase getDb() {
        return mSQLiteDatabase;
    }
 
    @Override
    public void close() {
    	super.close();
    }

	/**
	 * Runs when the file is first created and, through the DataMangerImpl constructor, on each
	 * construction too.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		CheckMessageTable.onCreate(db);
		CheckDriverTable.onCreate(db);
		CheckDeletedAttendentTable.onCreate(db);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CheckMessageTable.onUpgrade(db, oldVersion, newVersion);
		CheckDriverTable.onUpgrade(db, oldVersion, newVersion);
	}
}
