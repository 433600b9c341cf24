/*
 * Defines the schema of CheckDriver_Table, which has the same person columns as the other tables
 * plus a driven column. The nested class holds the column names, and onCreate builds and runs the
 * CREATE TABLE IF NOT EXISTS statement. CheckDriverTableDaO uses the same constants for its
 * insert, lookups and update.
 */
package smart.dblayer;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CheckDriverTable 
{
	public static final String TABLE_NAME="CheckDriver_Table";
	
	public static class CheckAttendentColumn implements BaseColumns 
    {
        
		public static final String Name="Driver_Name";
        public static final String Mobile_No="MOBILE_NO";
        public static final String Password="PASSWORD";
        public static final String Pic_Address="PIC_ADDRESS";
        /**
         * Stored in the column named driven; this is the only column that
         * CheckDriverTableDaO.update writes.
         */
        public static final String vichledriven="driven";
        public static final String serverId="serverId";;
         
   }
	
	
	public static void onCreate(SQLiteDatabase db) 
	{
		StringBuilder sb = new StringBuilder();	
		
		   // The DDL puts _ID at position 0, so positional reads of columns 1 to 4 return name,
		   // mobile number, password and picture address. IF NOT EXISTS lets the call repeat
		   // without error on an existing table.
		   sb.append("CREATE TABLE IF NOT EXISTS ")
            .append(CheckDriverTable.TABLE_NAME).append(" (")
            .append(CheckDriverTable.CheckAttendentColumn._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append(CheckDriverTable.CheckAttendentColumn.Name).append(" VARCHAR,")
            .append(CheckDriverTable.CheckAttendentColumn.Mobile_No).append(" VARCHAR,")
            .append(CheckDriverTable.CheckAttendentColumn.Password).append(" VARCHAR,")
            .append(CheckDriverTable.CheckAttendentColumn.Pic_Address).append(" VARCHAR,")
            .append(CheckDriverTable.CheckAttendentColumn.vichledriven).append(" VARCHAR,")
            .append(CheckDriverTable.CheckAttendentColumn.serverId).append(" VARCHAR")
            .append(")");

// Create table
    db.execSQL(sb.toString());	
		
		

	}
	
	 public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) 
	 {
	 }
	
}
