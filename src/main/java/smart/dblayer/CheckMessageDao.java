/*
 * Keeps per-alert status rows in CheckMessage_Table through the Dao interface, keyed by alert id.
 * insert writes a row from CheckMessage's static getters. getIdforUpdate finds the row's _id for
 * an alert id and passes it to update, which uses the updatefor keyword to pick the columns to
 * overwrite. The database and the compiled insert are static, and each constructor closes the
 * previous statement before compiling a new one.
 */
package smart.dblayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import smart.models.CheckMessage;

public class CheckMessageDao implements Dao<CheckMessage>
{
	 private static SQLiteDatabase db;
	 
		private static SQLiteStatement insertStatement;
		private String[] mAllColumns = { CheckMessageTable.CheckMesageColumn.Alertid};
		private static final String INSERT = "insert into " + CheckMessageTable.TABLE_NAME + "("
				+ CheckMessageTable.CheckMesageColumn.Alertid + ","
				+ CheckMessageTable.CheckMesageColumn.Alert_Status + ","
				+ CheckMessageTable.CheckMesageColumn.ByGcm + ","
				+ CheckMessageTable.CheckMesageColumn.BySms + ","
				+ CheckMessageTable.CheckMesageColumn.ByList + ","
				+ CheckMessageTable.CheckMesageColumn.time
				+" ) values (?,?,?,?,?,?)";
		
		String  tablename;
		CheckMessage checkMessage;
		
		public CheckMessageDao(SQLiteDatabase database) {
			 this.db = database;
			if (insertStatement != null) insertStatement.close();
			insertStatement = db.compileStatement(INSERT);
		}
	
		@Override
		public long insert(CheckMessage check) 
		{
			insertStatement.clearBindings();
			// Binds the alert id and status as text and the three delivery flags as integers. The
			// time column always starts as the string 0 until an update with updatefor time
			// replaces it.
			insertStatement.bindString(1, CheckMessage.getAlertid());
			insertStatement.bindString(2, CheckMessage.getAlert_status());
			insertStatement.bindLong(3, CheckMessage.getAlert_byGcm());
			insertStatement.bindLong(4, CheckMessage.getAlert_bySms());
			insertStatement.bindLong(5, CheckMessage.getAlert_bylist());
			insertStatement.bindString(6,"0");
		   return insertStatement.executeInsert();
		}
		
		@Override
		public Cursor getid(String s)
		{
			checkMessage = new CheckMessage();
			// Returns every row for the alert id, unpositioned; the caller closes the cursor.
			String query="select * from "+CheckMessageTable.TABLE_NAME+" where "+CheckMessageTable.CheckMesageColumn.Alertid+ " = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ s });
		
			return cursor;
		}

		@Override
		public void delete(String s)
		{
			checkMessage = new CheckMessage();
			String id=null;
			String query="select _id from "+CheckMessageTable.TABLE_NAME+" where "+CheckMessageTable.CheckMesageColumn.Alertid+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ s });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				id=cursor.getString(0);
			}
			// The cursor is closed before the delete. If no row matched, id is null and the clause
			// _id=null deletes nothing.
			cursor.close();
			
			db.delete(CheckMessageTable.TABLE_NAME , "_id="+id, null);
			
		}

		@Override
		public String getIdforUpdate(String alertid, String updatefor)
		{
			checkMessage = new CheckMessage();
			String id=null;
			String query="select _id from "+CheckMessageTable.TABLE_NAME+" where "+CheckMessageTable.CheckMesageColumn.Alertid+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ alertid });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				id=cursor.getString(0);
			}
			cursor.close();
			
			update(id,updatefor);
			return id;
		}
		
		private void update(String id, String updatefor)
		{
			checkMessage = new CheckMessage();
			ContentValues values = new ContentValues();
			// Keywords map to columns as follows: forexit sets the status; formessgae sets the
			// status plus the GCM and SMS flags; forall adds SE_TKT_STATUS to those; forpending
			// sets only the list flag; time sets ALERT_TIME; any other keyword sets only the GCM
			// and SMS flags. For example, forpending changes ALERT_BYLIST alone.
			if(updatefor.equals("forexit"))
			{
				values.put(CheckMessageTable.CheckMesageColumn.Alert_Status, CheckMessage.getAlert_status());
			}
			else if(updatefor.equals("formessgae"))
			{
				values.put(CheckMessageTable.CheckMesageColumn.Alert_Status, CheckMessage.getAlert_status());
				values.put(CheckMessageTable.CheckMesageColumn.ByGcm, CheckMessage.getAlert_byGcm());
				values.put(CheckMessageTable.CheckMesageColumn.BySms, CheckMessage.getAlert_bySms());
			}
			
			else if(updatefor.equals("forall"))
			{
				 values.put(CheckMessageTable.CheckMesageColumn.Tkt_status, CheckMessage.getTkt_status());
				 values.put(CheckMessageTable.CheckMesageColumn.Alert_Status, CheckMessage.getAlert_status());
				 values.put(CheckMessageTable.CheckMesageColumn.ByGcm, CheckMessage.getAlert_byGcm());
				 values.put(CheckMessageTable.CheckMesageColumn.BySms, CheckMessage.getAlert_bySms());
			}
			else if(updatefor.equals("forpending"))
			{
				values.put(CheckMessageTable.CheckMesageColumn.ByList, CheckMessage.getAlert_bylist());
			}
			else if(updatefor.equals("time"))
			{
				values.put(CheckMessageTable.CheckMesageColumn.time, CheckMessage.getAlerttime());
			}
			else
			{
			     values.put(CheckMessageTable.CheckMesageColumn.ByGcm, CheckMessage.getAlert_byGcm());
				 values.put(CheckMessageTable.CheckMesageColumn.BySms, CheckMessage.getAlert_bySms());
			}
			// The where clause is built from the id text; with a null id it reads _id=null and
			// updates no row.
			db.update(CheckMessageTable.TABLE_NAME, values, "_id="+id, null);

		}
		
		@Override
		public Cursor getlastid() 
		{
			tablename=CheckMessageTable.TABLE_NAME;
	        // Returns the row with the largest _id, which is the most recent alert still stored.
	        Cursor cursor=db.rawQuery("SELECT * FROM "+ CheckMessageTable.TABLE_NAME+" WHERE _id = (SELECT MAX(_id) FROM "+ CheckMessageTable.TABLE_NAME+" ); "  , null);
			return cursor;
		}
		
		@Override
		public int checkPhoneNoDuplicay(String number) 
		{
			// Always returns 0.
			return 0;
		}
}
