/*
 * Looks up the language saved under a mobile number in the app's default shared preferences, and
 * falls back to "English" when no entry exists.
 */
package smart.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GetSelectedLanguage {

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	public String getSelectedLang(String mobileNo, Context context){
		
		pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return pref.getString(mobileNo, "English");
	}
}
