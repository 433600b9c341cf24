package smart.dblayer;

import android.database.Cursor;

public interface Dao<I>
{
	long insert(I p);
	Cursor getid(String alert);
	void delete(String alertid);
	String getIdforUpdate(String alertid, String updatefor);
	Cursor getlastid();
	
	int checkPhoneNoDuplicay(String number);
}
