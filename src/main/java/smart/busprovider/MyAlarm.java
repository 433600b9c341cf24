package smart.busprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

public class MyAlarm extends BroadcastReceiver {
	public static final String MyPREFERENCES = "MyPrefs";
	SharedPreferences pref;

	SharedPreferences.Editor edit;

	private final String REMINDER_BUNDLE = "MyReminderBundle";

	/**
	 * Schedules a wake-up broadcast to this receiver, first after delaySeconds seconds and then
	 * every 30 s. For example, 10 means now+10 s, now+40 s, and so on. With request code 0 and
	 * FLAG_UPDATE_CURRENT, a later call replaces the extras and the alarm.
	 */
	public MyAlarm(Context context, Bundle reminderParameters, int delaySeconds) {

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, MyAlarm.class);
		intent.putExtra(REMINDER_BUNDLE, reminderParameters);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar alarmPeriod = Calendar.getInstance();
		alarmPeriod.setTimeInMillis(System.currentTimeMillis());
		alarmPeriod.add(Calendar.SECOND, delaySeconds);

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
				alarmPeriod.getTimeInMillis(), 1000 * 30, pendingIntent);
	}

	/**
	 * The system needs this no-arg constructor to instantiate the receiver.
	 */
	public MyAlarm() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		pref =PreferenceManager.getDefaultSharedPreferences(context);
		// Records the firing time as epoch milliseconds in the "Alarm" preferences.
		pref = context.getSharedPreferences("Alarm", Context.MODE_PRIVATE);
		edit = pref.edit();
		edit.putString("AlarmTime",
				Long.toString(System.currentTimeMillis()));
		edit.commit();
		Toast.makeText(context, "Alarm went off", Toast.LENGTH_SHORT).show();
	}

}
