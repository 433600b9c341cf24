/*
 * Reads and writes CheckDeletedDriver_Table rows through the Dao interface, with CheckAttendent as
 * the row model. The constructor stores the database and compiles the insert statement into static
 * fields, so all instances share the most recently supplied database and statement. Lookups by
 * mobile number or name first fetch a row's _id and then act on it, while getmylist turns every
 * row into a map.
 */
package smart.dblayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;

import smart.models.CheckAttendent;

public class CheckDeletedAttendentDao implements Dao<CheckAttendent>
{
	 private static SQLiteDatabase db;
	 
		private static SQLiteStatement insertStatement;
		private String[] mAllColumns = { CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Name};
		/**
		 * This column order sets the bind positions 1 to 5 in insert: name, mobile number,
		 * password, picture address, server id.
		 */
		private static final String INSERT = "insert into " + CheckDeletedAttendentTable.TABLE_NAME + "("
				+ CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Name + ","
				+ CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Mobile_No + ","
				+ CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Password + ","
				+ CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Pic_Address + ","
				+ CheckDeletedAttendentTable.CheckDeletedAttendentColumn.serverId
				+" ) values (?,?,?,?,?)";
		
		String  tablename;
		CheckAttendent checkAttendent;
		
		public CheckDeletedAttendentDao(SQLiteDatabase database) {
			 this.db = database;
			insertStatement = db.compileStatement(INSERT);
		}
	
		@Override
		public long insert(CheckAttendent check) 
		{
			// Clearing drops the bindings that the previous call left on the shared statement.
			// Values come from CheckAttendent's static getters, and executeInsert returns the new
			// row id, or -1 on failure.
			insertStatement.clearBindings();
			insertStatement.bindString(1, CheckAttendent.getName());
			insertStatement.bindString(2, CheckAttendent.getMobile_No());
			insertStatement.bindString(3, CheckAttendent.getPassword());
			insertStatement.bindString(4, CheckAttendent.getPic_Address());
			insertStatement.bindString(5, CheckAttendent.getServerId());
		   return insertStatement.executeInsert();
		}
		
		@Override
		public Cursor getid(String mobileNo)
		{
			checkAttendent = new CheckAttendent();
			// The mobile number is bound as a parameter. When a row matches, the cursor is moved
			// to the first match so the caller can read it at once; with no match its count is 0.
			// The caller closes the cursor.
			String query="select * from "+CheckDeletedAttendentTable.TABLE_NAME+" where "+CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Mobile_No+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ mobileNo });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
			}
		
			return cursor;
			
		}
		
		@Override
		public int checkPhoneNoDuplicay(String mobileNo)
		{
			return 0;
		}
		

		@Override
		public void delete(String mobileNo)
		{
			checkAttendent = new CheckAttendent();
			String id=null;
			// Only the first matching row's _id is used, so at most one row is deleted per call.
			// With no match, id stays null and the clause _id=null deletes nothing.
			String query="select _id from "+CheckDeletedAttendentTable.TABLE_NAME+" where "+CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Mobile_No+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ mobileNo });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				id=cursor.getString(0);
			}
			
			db.delete(CheckDeletedAttendentTable.TABLE_NAME , "_id="+id, null);
			
		}

		@Override
		public String getIdforUpdate(String name, String updatefor)
		{
			checkAttendent = new CheckAttendent();
			String id=null;
			// Looks up the first row whose name column equals the argument, passes its _id (null
			// when absent) to update, and then returns that id as text.
			String query="select _id from "+CheckDeletedAttendentTable.TABLE_NAME+" where "+CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Name+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ name });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				id=cursor.getString(0);
			}
			
			update(id, updatefor);
			return id;
		}
		
		private void update(String id, String updatefor)
		{
		}
		
		@Override
		public Cursor getlastid() 
		{
			tablename=CheckDeletedAttendentTable.TABLE_NAME;
	        // Selects the row with the largest _id, which is the latest insert still stored; an
	        // empty table yields an empty cursor.
	        Cursor cursor=db.rawQuery("SELECT * FROM "+ CheckDeletedAttendentTable.TABLE_NAME+" WHERE _id = (SELECT MAX(_id) FROM "+ CheckDeletedAttendentTable.TABLE_NAME+" ); "  , null);
			return cursor;
		}
		
		public ArrayList<HashMap<String, Object>> getmylist() 
		{
			 HashMap<String, Object> map = null;
			
			ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		
			String query = "select * from "+ CheckDeletedAttendentTable.TABLE_NAME;
			Cursor c = db.rawQuery(query, null);
		
			// Each row becomes a map keyed name, mobileno, password, photo and serverId, with
			// columns located by name. The cursor is closed before returning, and an empty table
			// gives an empty list.
			if (c.moveToFirst())
			{
				do {
					map = new HashMap<String, Object>();
					
					int Namecol = c.getColumnIndex(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Name);
					map.put("name", c.getString(Namecol));
					
					int numbercol = c.getColumnIndex(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Mobile_No);
					map.put("mobileno", c.getString(numbercol));
					
					int passwordcol = c.getColumnIndex(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Password);
					map.put("password", c.getString(passwordcol));
					
					int picaddresscol = c.getColumnIndex(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.Pic_Address);
					map.put("photo", c.getString(picaddresscol)); 
					
					int serverId = c.getColumnIndex(CheckDeletedAttendentTable.CheckDeletedAttendentColumn.serverId);
					map.put("serverId", c.getString(serverId)); 
					
					mylist.add(map);
					checkAttendent = buildMoveFromCursor(c);
					
					
				} while (c.moveToNext());
			}
			else {
				 map = new HashMap<String, Object>();
			}
			if (!c.isClosed()) {
				c.close();
			}
			return mylist;
		}
		
		/**
		 * Positions 1 to 4 are name, mobile number, password and picture address because _id is
		 * column 0 in the DDL. The method runs once per row, so the shared instance ends up
		 * holding the last row's values.
		 */
		private CheckAttendent buildMoveFromCursor(Cursor cursor) 
		{
			if (cursor != null) 
			{
				checkAttendent = CheckAttendent.getInstance();
				checkAttendent.setName(cursor.getString(1));
				CheckAttendent.setMobile_No(cursor.getString(2));
				CheckAttendent.setPassword(cursor.getString(3));
				CheckAttendent.setPic_Address(cursor.getString(4));
				
			}
			return checkAttendent;
		}
		
}
