/*
 * Gives Dao access to CheckDriver_Table, with CheckAttendent as the model. The constructor keeps
 * the database and a compiled six-column insert in static fields that all instances share. Most
 * operations are keyed by mobile number: delete, getIdforUpdate, update and both duplicate checks
 * filter on MOBILE_NO, while getid filters on _id. getmylist converts every row into a display map
 * and swaps one stored picture value for a drawable resource id.
 */
package smart.dblayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;

import smart.busprovider.R;
import smart.models.CheckAttendent;

public class CheckDriverTableDaO implements Dao<CheckAttendent>
{
	 private static SQLiteDatabase db;
	 
		private static SQLiteStatement insertStatement;
		private String[] mAllColumns = { CheckDriverTable.CheckAttendentColumn.Name};
		/**
		 * Bind positions 1 to 6 in insert follow this column order, with the driven value fifth
		 * and the server id sixth.
		 */
		private static final String INSERT = "insert into " + CheckDriverTable.TABLE_NAME + "("
				+ CheckDriverTable.CheckAttendentColumn.Name + ","
				+ CheckDriverTable.CheckAttendentColumn.Mobile_No + ","
				+ CheckDriverTable.CheckAttendentColumn.Password + ","
				+ CheckDriverTable.CheckAttendentColumn.Pic_Address + ","
				+ CheckDriverTable.CheckAttendentColumn.vichledriven + ","
				+ CheckDriverTable.CheckAttendentColumn.serverId
				+" ) values (?,?,?,?,?,?)";
		
		String  tablename;
		CheckAttendent checkAttendent;
		
		public CheckDriverTableDaO(SQLiteDatabase database) {
			 this.db = database;
			insertStatement = db.compileStatement(INSERT);
		}
	
		@Override
		public long insert(CheckAttendent check) 
		{
			// Values come from CheckAttendent's static getters. executeInsert returns the new row
			// id, or -1 if the insert fails.
			insertStatement.clearBindings();
			insertStatement.bindString(1, CheckAttendent.getName());
			insertStatement.bindString(2, CheckAttendent.getMobile_No());
			insertStatement.bindString(3, CheckAttendent.getPassword());
			insertStatement.bindString(4, CheckAttendent.getPic_Address());
			insertStatement.bindString(5, CheckAttendent.getVichleDriven());
			insertStatement.bindString(6, CheckAttendent.getServerId());
		   return insertStatement.executeInsert();
		}
		
		@Override
		public Cursor getid(String s)
		{
			checkAttendent = new CheckAttendent();
			// Matches on _id, while the other lookups here use the mobile number. The returned
			// cursor is not positioned, and the caller closes it.
			String query="select * from "+CheckDriverTable.TABLE_NAME+" where "+CheckDriverTable.CheckAttendentColumn._ID+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ s });
		
			return cursor;
			
		}

		@Override
		public void delete(String s)
		{
			checkAttendent = new CheckAttendent();
			String id=null;
			// Only the first row found for the mobile number is deleted. If none is found, id
			// stays null and the clause _id=null removes nothing.
			String query="select _id from "+CheckDriverTable.TABLE_NAME+" where "+CheckDriverTable.CheckAttendentColumn.Mobile_No+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ s });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				id=cursor.getString(0);
			}
			
			db.delete(CheckDriverTable.TABLE_NAME , "_id="+id, null);
			
		}

		@Override
		public String getIdforUpdate(String mobileNo, String updatefor)
		{
			checkAttendent = new CheckAttendent();
			String id=null;
			// The updatefor argument is spliced in as the selected column name, so it must be one
			// of the column constants. The method returns that column's value from the first row
			// with the mobile number, or null when no row matches.
			String query="select "+updatefor+" from "+CheckDriverTable.TABLE_NAME+" where "+CheckDriverTable.CheckAttendentColumn.Mobile_No+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ mobileNo });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				id=cursor.getString(0);
			}
			
			
			return id;
		}
		
		public void update(String id, CheckAttendent check)
		{
			checkAttendent = new CheckAttendent();
			ContentValues values = new ContentValues();
			// Only the driven column changes, taken from CheckAttendent's static vichledriven
			// field. The id argument is compared with MOBILE_NO, so every row with that number is
			// updated.
			values.put(CheckDriverTable.CheckAttendentColumn.vichledriven, CheckAttendent.vichledriven);
			
			db.update(CheckDriverTable.TABLE_NAME, values, "MOBILE_NO=?", new String[]{ id });

		}
		
		@Override
		public Cursor getlastid() 
		{
			tablename=CheckDriverTable.TABLE_NAME;
	        // Returns the row with the highest _id (the latest insert still present), or an empty
	        // cursor when the table is empty.
	        Cursor cursor=db.rawQuery("SELECT * FROM "+ CheckDriverTable.TABLE_NAME+" WHERE _id = (SELECT MAX(_id) FROM "+ CheckDriverTable.TABLE_NAME+" ); "  , null);
			return cursor;
		}

		public ArrayList<HashMap<String, Object>> getmylist() 
		{
			 HashMap<String, Object> map = null;
			
			ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		
			String query = "select * from "+ CheckDriverTable.TABLE_NAME;
			Cursor c = db.rawQuery(query, null);
		
			if (c.moveToFirst())
			{
				do {
					map = new HashMap<String, Object>();
					int Namecol = c.getColumnIndex(CheckDriverTable.CheckAttendentColumn.Name);
					map.put("name", c.getString(Namecol));
					
					int numbercol = c.getColumnIndex(CheckDriverTable.CheckAttendentColumn.Mobile_No);
					map.put("mobileno", c.getString(numbercol));
					
					int passwordcol = c.getColumnIndex(CheckDriverTable.CheckAttendentColumn.Password);
					map.put("password", c.getString(passwordcol));
					
					int vichledrivencol = c.getColumnIndex(CheckDriverTable.CheckAttendentColumn.vichledriven);
					map.put("vichledriven", c.getString(vichledrivencol));
					
					int picaddresscol = c.getColumnIndex(CheckDriverTable.CheckAttendentColumn.Pic_Address);
					// A stored picture value of ic_launcher is replaced by the contactus
					// drawable's resource id, turned into a string; any other value passes through
					// unchanged.
					if(c.getString(picaddresscol).equals("ic_launcher"))
					{
						map.put("photo", String.valueOf(R.drawable.contactus));
					}
					else
					{
					map.put("photo", c.getString(picaddresscol)); 
				    }
					
					int serverId = c.getColumnIndex(CheckDriverTable.CheckAttendentColumn.serverId);
					map.put("serverId", c.getString(serverId)); 
					
					mylist.add(map);
					checkAttendent = buildMoveFromCursor(c);
					
					
				} while (c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
			return mylist;
		}
		
		/**
		 * Overwrites the shared instance from CheckAttendent.getInstance using positional columns
		 * 1 to 4. It runs once per row, so after the loop it holds the last row's values.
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
		
		
		@Override
		public int checkPhoneNoDuplicay(String s)
		{
			int i=0;
			checkAttendent = new CheckAttendent();
			// Returns 1 when at least one row already has this mobile number, and 0 otherwise.
			String query="select _id from "+CheckDriverTable.TABLE_NAME+" where "+CheckDriverTable.CheckAttendentColumn.Mobile_No+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ s });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				
				i=1;
			}
		else 
		{
			i=0;
		}
			
			return i;
		}
		
		public int checkPasswordDuplicay(String s)
		{
			int i=0;
			checkAttendent = new CheckAttendent();
			// Applies the same test to the PASSWORD column: returns 1 when any row stores this
			// value, and 0 otherwise.
			String query="select _id from "+CheckDriverTable.TABLE_NAME+" where "+CheckDriverTable.CheckAttendentColumn.Password+" = ? ";
			Cursor cursor=db.rawQuery(query, new String[]{ s });
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				
				i=1;
			}
		else 
		{
			i=0;
		}
			
			return i;
		}
		
}
