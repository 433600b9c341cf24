/*
 * Defines the schema of the SQLite table AllEmployee_Table. A nested BaseColumns class holds the
 * column names, and the static onCreate builds the CREATE TABLE statement from those same
 * constants and runs it. Because of this, the names used in the DDL and any queries that use the
 * constants always match.
 */
package smart.dblayer;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class AllEmployesTable 
{
	public static final String TABLE_NAME="AllEmployee_Table";
	
	public static class CheckAttendentColumn implements BaseColumns 
    {
        
		/**
		 * The Name constant maps to the column Driver_Name, so queries must use the constant
		 * rather than a literal name.
		 */
		public static final String Name="Driver_Name";
        public static final String Mobile_No="MOBILE_NO";
        public static final String Password="PASSWORD";
        public static final String Pic_Address="PIC_ADDRESS";
        public static final String serverId="serverId";
       
   }
	
	
	public static void onCreate(SQLiteDatabase db) 
	{
		StringBuilder sb = new StringBuilder();	
		// IF NOT EXISTS lets repeated calls run without error on a database that already has the
		// table. _ID becomes the autoincrement key and every other column is VARCHAR.
		sb.append("CREATE TABLE IF NOT EXISTS ")
         .append(AllEmployesTable.TABLE_NAME).append(" (")
         .append(AllEmployesTable.CheckAttendentColumn._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
         .append(AllEmployesTable.CheckAttendentColumn.Name).append(" VARCHAR,")
         .append(AllEmployesTable.CheckAttendentColumn.Mobile_No).append(" VARCHAR,")
         .append(AllEmployesTable.CheckAttendentColumn.Password).append(" VARCHAR,")
         .append(AllEmployesTable.CheckAttendentColumn.Pic_Address).append(" VARCHAR,")
         .append(AllEmployesTable.CheckAttendentColumn.serverId).append(" VARCHAR")
         .append(")");

 db.execSQL(sb.toString());

	}
	
	 public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) 
	 {
	 }
	
}
