/*
 * SimpleAdapter for roster rows that colours each row's lineforcolor layout from its Status value
 * and RST flag. Pending..., Accepted and Rejected map to the send, green and red backgrounds; an
 * RST of "1" is applied last, so roster_start overrides any status colour.
 */
package smart.busprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RoasterAdapter extends SimpleAdapter {

	/**
	 * Same list handed to the superclass, kept to read per-position values in getView.
	 */
	ArrayList<HashMap<String, Object>> data;
	SharedPreferences pref;

	public RoasterAdapter(Context context,
			ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		pref = PreferenceManager.getDefaultSharedPreferences(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = super.getView(position, convertView, parent);

		// The row button's click only prints to standard output.
		Button acceptButton = (Button) v.findViewById(R.id.statustx);

		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.print("Working Button");

			}
		});

		LinearLayout rl = (LinearLayout) v.findViewById(R.id.lineforcolor);

		// Each row map needs non-null Status and RST values, since equals is called on them.
		if (data.get(position).get("Status").equals("Pending...")) {
			rl.setBackgroundResource(R.drawable.send_button);

		} else if (data.get(position).get("Status").equals("Accepted")) {
			rl.setBackgroundResource(R.drawable.green_button);
		} else if (data.get(position).get("Status").equals("Rejected")) {
			rl.setBackgroundResource(R.drawable.red_button);
		}

		if (data.get(position).get("RST").equals("1")) {
			rl.setBackgroundResource(R.drawable.roster_start);

		}

		return v;
	}

}
