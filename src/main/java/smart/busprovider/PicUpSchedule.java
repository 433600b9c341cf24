package smart.busprovider;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PicUpSchedule extends Activity {
	ListView listView;
	ServiceProviderApp app;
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

	}

}
