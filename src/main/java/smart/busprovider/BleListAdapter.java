/*
 * Shows Bluetooth LE devices as list rows, each with a disconnect and a find-me button, and acts
 * on their clicks. getView binds the adapter itself as the click listener for both buttons, and
 * onClick reads the MAC address from the row's macId_text view and dispatches. Find-me writes a
 * three-byte command through the running BLEService instance. Disconnect asks for confirmation,
 * then removes the device through ManageDevices and BLEService and drops its row from the backing
 * data.
 */
package smart.busprovider;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BleListAdapter extends SimpleAdapter implements View.OnClickListener{

	private String mySidNo="";	

	class ViewHolder {
		public TextView txtMacId;
		public TextView txtStatus;
		public Button btnDisc;
		public Button btnFind;
	}
	private ArrayList<HashMap<String, String>> items;
	/**
	 * Holds the most recently bound row; onClick compares against its button ids, which works
	 * because every row shares the same layout ids.
	 */
	private ViewHolder holder;
	private Drawable.ConstantState drRed;
	Context mContext;
	int myCount=0;
	ArrayList<String> lst;
	public BleListAdapter(Context c, ArrayList<HashMap<String, String>> data, ArrayList<String> mylst,
			int resource, String[] from, int[] to)
	{

		super(c, data, resource, from, to);
		mContext=c;
		this.items = data;
		lst=mylst;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v =super.getView(position, convertView, parent);
		holder = new ViewHolder();

		holder.txtMacId = (TextView) v.findViewById(R.id.macId_text);
		holder.txtStatus = (TextView) v.findViewById(R.id.status_text);
		holder.btnDisc = (Button) v.findViewById(R.id.btn_disconnect);
		holder.btnFind = (Button) v.findViewById(R.id.btn_findMe);
		// The tag is set only when the row view is first inflated; a recycled view keeps and
		// returns its original holder.
		if (convertView == null){
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		} 

		holder.btnDisc.setOnClickListener(this);
		holder.btnFind.setOnClickListener(this); 
		return v;
	}


	public void findMeClickListener(String myAddress){
		try{
			// Nothing is sent when BLEService has no instance.
			if(BLEService.getServiceObject()!=null){
			// The command bytes are 0xAA, 0x05 and their byte sum 0xAF as a check value.
			byte[] buf=new byte[3];
			buf[0]=(byte)0xAA;
			buf[1]=(byte)0x05;
			buf[2]=(byte) (buf[0]+buf[1]);			
			BLEService.getServiceObject().LostWriteData(buf,myAddress);
			}
		}
		catch(Exception e)
		{
			e.getMessage();
		}
	}

	public void disconnectClickListener(String myAddr){
		final String myAddress=myAddr;
		try{
			Toast.makeText(mContext,"disconnect "+myAddress, Toast.LENGTH_SHORT).show();
			String msg = "Do you really want to disconnect the device?";
			AlertDialog alertdialog = new AlertDialog.Builder(
					mContext)
			.setTitle("Bluetooth Gatt").setMessage(msg)
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {

					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();

					ManageDevices.removeDevice(myAddress,mContext);


					if(BLEService.getServiceObject()!=null)
					{
						BLEService.getServiceObject().disconnect(myAddress);
					}
							// Removes every row whose "mac" matches, going through the iterator so
							// the list can change during the loop; each row must carry a "mac"
							// value. The separate lst is cleared entirely, not just the matching
							// entry.
							for (Iterator<HashMap<String, String>> iterator = items.iterator(); iterator.hasNext(); ) {
								HashMap<String, String> localItem = iterator.next();

								if(localItem.get("mac").equals(myAddress))
									{
									iterator.remove();
									BleListAdapter.this.notifyDataSetChanged();
									lst.clear();
									
									}
							} 
				}
			}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			}).create();
			alertdialog.show();
			// Once it is non-cancelable, the dialog closes only through Yes or Cancel.
			alertdialog.setCancelable(false);
		}
		catch(Exception e)
		{
			e.getMessage();
		}
	}

	@Override
	public void onClick(View v) {
			// The button's parent is the row layout, which holds the MAC address text.
			View vv=(View) v.getParent();
			if(v.getId()==holder.btnDisc.getId()){
				TextView tv=(TextView)vv.findViewById(R.id.macId_text);
				String address=tv.getText().toString();
				disconnectClickListener(address);
			}else if(v.getId()==holder.btnFind.getId()){
				TextView tv=(TextView)vv.findViewById(R.id.macId_text);
				String address=tv.getText().toString();
				findMeClickListener(address);
			}

	}

	
}
