/*
 * Binds a list of string maps, one per employee, to rows of a list view, and picks each row's
 * text, status icon and background from codes in the map. getView reads the keys "Add",
 * "PickUpTime", "EN", "LC", "EMPStatus" and "DA"; "LC" and "EMPStatus" go through
 * Integer.parseInt, so a missing or non-numeric value throws. The inflater is static and is
 * replaced by each new adapter. scanShowProgress starts a tag scan and checks its result after a
 * fixed delay.
 */
package smart.busprovider;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	Context mContext;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		mContext = activity.getBaseContext();
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());

	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// The position itself, not the employee map, is returned as the item.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused as it is, and only a missing one is inflated, so every field
		// below is set again on each call.
		if (convertView == null)
			vi = inflater.inflate(R.layout.new_emp_listing, null);
		TextView actiontext = (TextView) vi.findViewById(R.id.corporate);
		TextView time = (TextView) vi.findViewById(R.id.time); // Time
		RelativeLayout rl = (RelativeLayout) vi
				.findViewById(R.id.mainrelativecustomize);
		// Red is the starting background; the checks below overwrite it in turn, so the last rule
		// that matches wins.
		rl.setBackgroundResource(R.drawable.red_button);
		TextView employeeName = (TextView) vi.findViewById(R.id.firstname);
		ImageView imgstatus = (ImageView) vi.findViewById(R.id.imgstatuss);
		TextView timetext = (TextView) vi.findViewById(R.id.timetext);
		ImageView view = (ImageView) vi.findViewById(R.id.refreshlocation);
		HashMap<String, String> employee = data.get(position);

		// Setting all values in listview
		timetext.setText(employee.get("Add"));
		time.setText("(" + employee.get("PickUpTime") + ")");
		employeeName.setText(employee.get("EN"));
		String employstatus = employee.get("EMPStatus");
		String gpsstatus = employee.get("LC");
		// "LC" 0 gives an orange icon and 1 a green one; any other value leaves the image the
		// recycled row already had.
		if (Integer.parseInt(gpsstatus) == 0) {
			imgstatus.setImageResource(R.drawable.orangebutton);
		} else if (Integer.parseInt(gpsstatus) == 1) {
			imgstatus.setImageResource(R.drawable.greenbutton);
		}

		if (Integer.parseInt(employstatus) == 1) {
			rl.setBackgroundResource(R.drawable.green_button);
		} else if (Integer.parseInt(employstatus) == 2) {
			rl.setBackgroundResource(R.drawable.red_button);
		}
		// Example: "EMPStatus" "1" with "DA" "1" first sets green, then this branch replaces it
		// with yellow and "Picked". An empty "DA" or "-1" counts as pending.
		String st = employee.get("DA");
		if (st.equals("") || st.equals("-1")) {
			actiontext.setText("Pending");
			rl.setBackgroundResource(R.drawable.user_grey);
		} else if (st.equals("1")) {
			actiontext.setText("Picked");
			rl.setBackgroundResource(R.drawable.yellow_button);
		} else if (st.equals("2")) {
			actiontext.setText("No Show");
			rl.setBackgroundResource(R.drawable.dark_grey_button);
		} else if (st.equals("3")) {
			actiontext.setText("No Pick");
			rl.setBackgroundResource(R.drawable.dark_grey_button);
		} else if (st.equals("0")) {
			actiontext.setText("Dropped");
			rl.setBackgroundResource(R.drawable.blue_button);
		}
		// Status 0 comes last, so it overrides any "DA" result and forces "Pending" on red.
		if (Integer.parseInt(employstatus) == 0) {
			actiontext.setText("Pending");
			rl.setBackgroundResource(R.drawable.red_button);
		}
		return vi;
	}

	/**
	 * Starts the scan, then after 40000 ms (40 s) shows a toast only if listDevices is still
	 * empty; the scan is not stopped here.
	 */
	private void scanShowProgress(ScanTags sc,
			final ArrayList<String> listDevices) {
		sc.scan(true);
		Handler stopHan = new Handler();
		final Runnable myRunnable = new Runnable() {
			public void run() {
				if (listDevices.size() == 0)
					Toast.makeText(mContext, "No BLE Device found.",
							Toast.LENGTH_SHORT).show();

			}

		};
		stopHan.postDelayed(myRunnable, 40000L);

	}
}
