/*
 * Defines CheckMessage_Table, which holds one row per alert with its ticket status, alert status,
 * delivery flags and time. The nested class names the columns, and onCreate builds and runs a
 * CREATE TABLE IF NOT EXISTS statement from them.
 */
package smart.dblayer;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CheckMessageTable {
	public static final String TABLE_NAME="CheckMessage_Table";
	
	public static class CheckMesageColumn implements BaseColumns 
    {
        public static final String Alertid="ALERT_ID";
        /**
         * CheckMessageDao.insert does not set this column, so it stays null until an update with
         * forall.
         */
        public static final String Tkt_status="SE_TKT_STATUS";
        public static final String Alert_Status="ALERT_STATUS";
        /**
         * The three By flags are INTEGER columns that CheckMessageDao binds with bindLong; the
         * other columns, time included, are VARCHAR.
         */
        public static final String ByGcm="ALERT_BYGCM";
        public static final String BySms="ALERT_BYSMS";
        public static final String ByList="ALERT_BYLIST";
        public static final String time="ALERT_TIME";
   }
		
	public static void onCreate(SQLiteDatabase db) 
	{
		StringBuilder sb = new StringBuilder();	
		sb.append("CREATE TABLE IF NOT EXISTS ")
     .append(CheckMessageTable.TABLE_NAME).append(" (")
     .append(CheckMesageColumn._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
     .append(CheckMesageColumn.Alertid).append(" VARCHAR,")
     .append(CheckMesageColumn.Tkt_status).append(" VARCHAR,")
     .append(CheckMesageColumn.Alert_Status).append(" VARCHAR,")
     .append(CheckMesageColumn.ByGcm).append(" INTEGER,")
     .append(CheckMesageColumn.BySms).append(" INTEGER,")
     .append(CheckMesageColumn.ByList).append(" INTEGER,")
     .append(CheckMesageColumn.time).append(" VARCHAR")
     
     .append(")");

// Create table
db.execSQL(sb.toString());	}
	
	public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) 
	 {
	 }
}
