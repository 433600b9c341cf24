/*
 * Defines the SQLite schema for AllRoaster_Table. A nested BaseColumns class holds the column
 * names, and the static onCreate joins them into one CREATE TABLE IF NOT EXISTS statement that
 * runs on the given database. No code here reads or writes rows; other code refers to the columns
 * through these constants.
 */
package smart.dblayer;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class AllRoasterTable 
{
	public static final String TABLE_NAME="AllRoaster_Table";
	
	public static class CheckAttendentColumn implements BaseColumns 
    {
        public static final String RouteNo="RouteNo";
        public static final String CabNo="CabNo";
        public static final String PickUpTimeResidence="PickUpTimeResidence";
        public static final String PickUpTimeOffice="PickUpTimeOffice";
        public static final String DateTime="DateTime";
        public static final String Status="Status";
        public static final String CorporateID="CorporateID";
        public static final String CorporateName="CorporateName";
       
   }
	
	
	public static void onCreate(SQLiteDatabase db) 
	{
		StringBuilder sb = new StringBuilder();	
		
		// Column order in the DDL differs from the order the constants are declared in:
		// CorporateID comes right after _ID and PickUpTimeOffice comes last. Any code that reads
		// columns by position must follow this statement, not the nested class.
		sb.append("CREATE TABLE IF NOT EXISTS ")
         .append(AllRoasterTable.TABLE_NAME).append(" (")
         .append(AllRoasterTable.CheckAttendentColumn._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
         .append(AllRoasterTable.CheckAttendentColumn.CorporateID).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.RouteNo).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.CabNo).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.PickUpTimeResidence).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.Status).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.DateTime).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.CorporateName).append(" VARCHAR,")
         .append(AllRoasterTable.CheckAttendentColumn.PickUpTimeOffice).append(" VARCHAR")
         .append(")");

         db.execSQL(sb.toString());

	}
	
	 /**
	  * The body is empty, so an upgrade call leaves this table's schema and rows as they are.
	  */
	 public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) 
	 {
	 }
	 
	
	
}
