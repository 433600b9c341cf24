/*
 * Common contract for table access objects, generic over the row model type.
 */
package smart.dblayer;

import android.database.Cursor;

public interface Dao<I>
{
	long insert(I p);
	Cursor getid(String key);
	void delete(String key);
	String getIdforUpdate(String key, String updatefor);
	Cursor getlastid();
	
	int checkPhoneNoDuplicay(String number);
}
