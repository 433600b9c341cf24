/*
 * Declares the storage operations the app uses for alert messages, attendant records and a
 * separate store of deleted attendants. DataMangerImpl implements each one by passing it to a
 * table-specific DAO over one shared SQLite database.
 */
package smart.dblayer;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import smart.models.CheckAttendent;
import smart.models.CheckMessage;

public interface DataManager {
	CheckMessage insertContact(CheckMessage value);
	Cursor findmyContacts(String alert);
	CheckMessage deleteContacts(String alert);
	String updateStatus(String alert,String updatefor);
	Cursor findlastAlertDetails();
	CheckAttendent insertaTTENDENT(CheckAttendent login);
	Cursor findmyAttendent(String name);
	Cursor findlastAttendet();
	CheckAttendent deleteattendent(String number);
	String updateaddendent(String name,CheckAttendent chk);
	ArrayList<HashMap<String, Object>> getmylist();
	/**
	 * The deleted-attendant methods repeat the attendant set, but they act on their own table
	 * through their own DAO.
	 */
	CheckAttendent insertdeletedaTTENDENT(CheckAttendent login);
	Cursor findmydeletedAttendent(String name);
	Cursor findlastdeletedAttendet();
	CheckAttendent deletedeletedattendent(String number);
	String updatedeletedaddendent(String name);
	ArrayList<HashMap<String, Object>> getmydeletedlist();
	int checkNumberDuplicacy(String number);
	int checkPassDuplicacy(String number);
	String getIdforUpdate(String mobileNo, String updatefor);
}
