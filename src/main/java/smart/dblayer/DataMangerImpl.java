/*
 * Implements DataManager over one SQLite database handle, opened once in the constructor. Each
 * public method wraps that handle in a new DAO for the message, driver or deleted-attendant table
 * and passes the call through. Because of this, the DAO fields only keep the most recent instance
 * and carry no state between calls. Cursors and lists come straight from the DAO.
 */
package smart.dblayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import smart.models.CheckAttendent;
import smart.models.CheckMessage;

public class DataMangerImpl implements DataManager {
	CheckMessageDao checkMessageDao;
	CheckDriverTableDaO checkattendentdao;
	CheckDeletedAttendentDao checkdeletedattendentdao;
	OpenHelper openhelper;
	private Context context;
	private SQLiteDatabase db;
	
/**
 * Opening the writable database lets SQLiteOpenHelper create or upgrade the schema, and onOpen
 * then stores the handle in the helper. The explicit onCreate call runs the table creation code
 * every time this object is built, not only when the database file is new.
 */
public DataMangerImpl(Context cntxt) {
		this.context = cntxt;
		this.openhelper = new OpenHelper(context);
		db = openhelper.getWritableDatabase();
		openhelper.onOpen(db);
		openhelper.onCreate(db);
	}
/**
 * Exposes the shared handle; closing it affects every later call on this object, since all DAOs
 * are built on it.
 */
public SQLiteDatabase getDb() {
	return db;
}
	
	private void openDb() {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DataConstants.DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			checkMessageDao = new CheckMessageDao(db);
		}
	}

	private void closeDb() {
		if (db.isOpen()) {
			db.close();
		}

	}

	private void resetDb() {
		closeDb();
		openDb();
	}

	/**
	 * Returns the argument unchanged, not a copy read back from the table.
	 */
	@Override
	public CheckMessage insertContact(CheckMessage value) {
		checkMessageDao = new CheckMessageDao(db);
		checkMessageDao.insert(value);
		return value;
	}
	
	@Override
	public Cursor findmyContacts(String alert) {
		checkMessageDao = new CheckMessageDao(db);
		return checkMessageDao.getid(alert);
	}
	
	/**
	 * Always returns null, so callers get no record of what was removed.
	 */
	@Override
	public CheckMessage deleteContacts(String alert) {
		checkMessageDao = new CheckMessageDao(db);
		checkMessageDao.delete(alert);
		return null;
	}
	
	@Override
	public String updateStatus(String alert,String updatefor) {
		checkMessageDao = new CheckMessageDao(db);
		checkMessageDao.getIdforUpdate(alert, updatefor);
		return null;
	}
	
	@Override
	public Cursor findlastAlertDetails() {
		checkMessageDao = new CheckMessageDao(db);
		return checkMessageDao.getlastid();
	}
	
	
	
	/**
	 * Attendant records go through the driver table DAO.
	 */
	@Override
	public CheckAttendent insertaTTENDENT(CheckAttendent login) {
		checkattendentdao = new CheckDriverTableDaO(db);
		checkattendentdao.insert(login);
		return login;
	}
	
	@Override
	public Cursor findmyAttendent(String name) {
		checkattendentdao = new CheckDriverTableDaO(db);
		return checkattendentdao.getid(name);
	}
	
	@Override
	public Cursor findlastAttendet() {
		checkattendentdao = new CheckDriverTableDaO(db);
		return checkattendentdao.getlastid();
	}
	
	/**
	 * Deletes by the given number and always returns null.
	 */
	@Override
	public CheckAttendent deleteattendent(String number) {
		checkattendentdao = new CheckDriverTableDaO(db);
		checkattendentdao.delete(number);
		return null;
	}
	
	@Override
	public String updateaddendent(String name, CheckAttendent chk) {
		checkattendentdao = new CheckDriverTableDaO(db);
		checkattendentdao.update(name, chk);
		return null;
	}
	
	@Override
	public ArrayList<HashMap<String, Object>> getmylist() {
		checkattendentdao = new CheckDriverTableDaO(db);
		return checkattendentdao.getmylist();
	}
	
		/**
		 * Writes the attendant into the deleted-attendant table and hands back the same object.
		 */
		@Override
	public CheckAttendent insertdeletedaTTENDENT(CheckAttendent login) {
		
			checkdeletedattendentdao =new CheckDeletedAttendentDao(db);
			checkdeletedattendentdao.insert(login);
			return login;
	}
		
		@Override
		public Cursor findmydeletedAttendent(String name) {
			
				checkdeletedattendentdao = new CheckDeletedAttendentDao(db);
				return checkdeletedattendentdao.getid(name);
		}
		
		@Override
		public Cursor findlastdeletedAttendet() {
			checkdeletedattendentdao = new CheckDeletedAttendentDao(db);
			return checkdeletedattendentdao.getlastid();
		}
		
		@Override
		public CheckAttendent deletedeletedattendent(String number) {
			checkdeletedattendentdao =new CheckDeletedAttendentDao(db);
			checkdeletedattendentdao.delete(number);
			return null;
		}
		
		@Override
		public String updatedeletedaddendent(String name) {
			
			return null;
		}
		@Override
		public ArrayList<HashMap<String, Object>> getmydeletedlist() {
			checkdeletedattendentdao =new CheckDeletedAttendentDao(db);
			return checkdeletedattendentdao.getmylist();	
		}
		
		/**
		 * Both duplicate checks query the driver table, not the deleted-attendant table, and
		 * return the DAO's integer unchanged.
		 */
		@Override
		public int checkNumberDuplicacy(String number) {
			checkattendentdao =new CheckDriverTableDaO(db);
			return checkattendentdao.checkPhoneNoDuplicay(number);
		}
		
		@Override
		public int checkPassDuplicacy(String number) {
			checkattendentdao =new CheckDriverTableDaO(db);
			return checkattendentdao.checkPasswordDuplicay(number);
		}

		/**
		 * Unlike updateStatus, this returns the DAO's answer rather than null.
		 */
		@Override
		public String getIdforUpdate(String mobileNo,  String updatefor) {
			checkattendentdao =new CheckDriverTableDaO(db);
			return checkattendentdao.getIdforUpdate(mobileNo, updatefor);
		}
}
