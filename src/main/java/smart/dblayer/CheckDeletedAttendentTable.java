/*
 * Defines CheckDeletedDriver_Table. The column names live in a nested BaseColumns class, and
 * onCreate turns them into a CREATE TABLE IF NOT EXISTS statement. CheckDeletedAttendentDao builds
 * its insert and queries from these same constants.
 */
package smart.dblayer;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CheckDeletedAttendentTable 
{
	public static final String TABLE_NAME="CheckDeletedDriver_Table";
	
	public static class CheckDeletedAttendentColumn implements BaseColumns 
    {
        
		/**
		 * The name column here is ATTENDENT_NAME, unlike Driver_Name in the similar driver and
		 * employee tables.
		 */
		public static final String Name="ATTENDENT_NAME";
        public static final String Mobile_No="MOBILE_NO";
        public static final String Password="PASSWORD";
        public static final String Pic_Address="PIC_ADDRESS";
        public static final String serverId="serverId";
       
   }
	
	
	public static void onCreate(SQLiteDatabase db) 
	{
		// Any exception from building or running the statement is caught and discarded, so
		// onCreate returns normally even when the table was not created.
		try
		{
		    StringBuilder sb = new StringBuilder();	
		    sb.append("CREATE TABLE IF NOT EXISTS ")
            .append(CheckDeletedAttendentTable.TABLE_NAME).append(" (")
            .append(CheckDeletedAttendentTable.CheckDeletedAttendentColumn._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Name).append(" VARCHAR,")
            .append(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Mobile_No).append(" VARCHAR,")
            .append(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Password).append(" VARCHAR,")
            .append(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Pic_Address).append(" VARCHAR,")
            .append(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.serverId).append(" VARCHAR")
            .append(")");

 // Create table
    db.execSQL(sb.toString());	
		}
		catch(Exception e)
		{
			
		}

	}
	
	 /**
	  * The body is empty, so a version change leaves this table untouched.
	  */
	 public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) 
	 {
	 }
	
}
