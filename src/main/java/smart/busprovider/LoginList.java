/*
 * Start screen listing the attendants stored by the DataManager, each with a photo and a name.
 * Tapping one opens LoginScreen with that attendant's mobile number, and the add button goes to
 * VerifyMobileNumber to register another attendant.
 */
package smart.busprovider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginList extends Activity {
	ListView listView;
	ServiceProviderApp app;
	/**
	 * Row maps come from getmylist; each needs a mobileno entry for the click handler, plus photo
	 * and name for display.
	 */
	public ArrayList<HashMap<String, Object>> attendent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loginscreen);

		app = (ServiceProviderApp) getApplication();

		listView = (ListView) findViewById(R.id.attendentlist);

		// Keys pair with the view ids by position: "photo" fills refreshlocation and "name" fills
		// firstname.
		String[] from = { "photo", "name" };

		// This is the same attendant list MainActivity checks for the "Admin" row.
		attendent = app.getDataManager().getmylist();

		SpecialAdapter simpleAdapter = new SpecialAdapter(this.getBaseContext(),
				attendent, R.layout.employeelisting, from, new int[] {
						R.id.refreshlocation, R.id.firstname });

		listView.setAdapter(simpleAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LoginList.this, LoginScreen.class);
				// position indexes attendent directly, the same list the adapter shows, so the
				// tapped row and its map match as long as the list is not changed after the
				// adapter is set.
				intent.putExtra("mobilenumber", (String) attendent.get(position).get("mobileno"));
				startActivity(intent);
			}
		});

		findViewById(R.id.addattendentbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginList.this, VerifyMobileNumber.class));
			}
		});
	}

	// Logout starts a new LoginList over the old one, so back closes the whole task.
	@Override
	public void onBackPressed() {
		// finishAffinity closes this activity and every activity below it in the task with the
		// same affinity.
		finishAffinity();
	}

}
