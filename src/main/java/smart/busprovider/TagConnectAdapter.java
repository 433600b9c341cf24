/*
 * Shows a list row for a Bluetooth LE tag with disconnect, find-me and connect buttons, and routes
 * every button press through the adapter's own onClick to the matching action. Connect opens a
 * scan dialog fed by an LE scan callback. Tapping a found address dismisses that dialog, which
 * stops the scan, then marks the row as connecting and asks BLEService to connect, starting the
 * service if it isn't running. Disconnect asks for confirmation before removing the device from
 * ManageDevices and closing its link. The backing list is the same object SimpleAdapter reads, so
 * updateAdapterStatus changes it in place and then notifies the view.
 */
package smart.busprovider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class TagConnectAdapter extends SimpleAdapter implements View.OnClickListener {
	Context mContext;
	/**
	 * Holds the views of whichever row was bound last; onClick only reads button ids from it, and
	 * those ids are the same in every row.
	 */
	private ViewHolder holder;
	/**
	 * Same list object handed to SimpleAdapter, so changes made to it show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> items;
	/**
	 * Set when the scan dialog is shown so the item click listener can dismiss it.
	 */
	private Dialog scanDialog;

	public TagConnectAdapter(Context context, ArrayList<HashMap<String, String>> items,
			int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		mContext = context;
		this.items = items;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// SimpleAdapter inflates a new row or reuses convertView and fills it from the item map at
		// this position.
		View view = super.getView(position, convertView, parent);
		holder = new ViewHolder();
		holder.txtMacId = (TextView) view.findViewById(R.id.macId_text);
		holder.txtStatus = (TextView) view.findViewById(R.id.status_text);
		holder.btnDisc = (Button) view.findViewById(R.id.btn_disconnect);
		holder.btnFind = (Button) view.findViewById(R.id.btn_findMe);
		holder.btnConnect = (Button) view.findViewById(R.id.btn_connect);

		// A new row gets the fresh holder as its tag; a recycled row already carries one, and that
		// holder replaces the fresh one.
		if (convertView == null) {
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The adapter itself is the listener for all three buttons, and onClick tells them apart
		// by view id.
		holder.btnDisc.setOnClickListener(this);
		holder.btnFind.setOnClickListener(this);
		holder.btnConnect.setOnClickListener(this);
		holder.btnConnect.setVisibility(View.VISIBLE);
		return view;
	}

	private String mySidNo = "";
	int myCount = 0;

	public void findMeClickListener(String myAddress) {
		try {
			Toast.makeText(mContext, "find Me", Toast.LENGTH_SHORT).show();
			if (BLEService.getServiceObject() != null) {
				// command bytes followed by their checksum
				byte[] data = new byte[3];
				data[0] = (byte) 0xAA;
				data[1] = (byte) 0x05;
				// The third byte is the sum of the first two, kept to its low eight bits: 0xAA +
				// 0x05 gives 0xAF.
				data[2] = (byte) (data[0] + data[1]);
				// Nothing is sent while the service isn't running.
				BLEService.getServiceObject().LostWriteData(data, myAddress);
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

	public void connect(String address) {

		// A known address is only marked as connecting; an unknown one is added to the device list
		// first.
		if (ManageDevices.getValidDeviceList(mContext).containsKey(address))
			ManageDevices.setStatusToConnecting(address, mContext);

		else
			ManageDevices.addNewDevice(address, mContext);

		// If the service isn't running it is started, and no connect call for this address is made
		// here.
		if (BLEService.getServiceObject() == null) {
			Intent bleservice = new Intent(mContext.getApplicationContext(),
					BLEService.class);
			mContext.startService(bleservice);
		} else {
			BLEService.getServiceObject().connect(address);
		}
	}

	public void scanNewDevices() {

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// Scanning needs Bluetooth switched on; otherwise the user is shown a message asking to
		// enable it.
		if (mBluetoothAdapter.isEnabled()) {

			ArrayList<String> listDevices = new ArrayList<String>();
			ArrayAdapter<String> arAdap;
			arAdap = new ArrayAdapter<String>(mContext, R.layout.simple_rw,
					listDevices);

			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.scan_progress, null, false);

			ListView tagLv = (ListView) v.findViewById(R.id.alertL);
			tagLv.setOnItemClickListener(new DeviceConnectListener());
			TextView message = (TextView) v.findViewById(R.id.progressmsg);
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

			dialog.setView(v);

			message.setText("Scanning");
			dialog.setTitle("Select device to connect");
			AlertDialog alertbox1 = dialog.create();

			tagLv.setAdapter(arAdap);

			// Empty maps handed to the scan callback, which also shares the device list and the
			// adapter that the dialog's list view shows.
			HashMap<String, String> map = new HashMap<String, String>();
			HashMap<String, String> batterymap = new HashMap<String, String>();

			BluetoothAdapter.LeScanCallback callback = new LEScanCallback(
					listDevices, mContext, arAdap, map, batterymap);

			ScanTags sc = new ScanTags(callback);

			// The scan itself starts in scanShowProgress, after the dialog is built but before it
			// is shown.
			scanShowProgress(alertbox1, sc, progressBar, message, listDevices);

		} else {
			AlertDialogBoxShown alrt = new AlertDialogBoxShown();
			alrt.messageBoxShown(mContext.getString(R.string.app_name),
					mContext.getString(R.string.enableBt), mContext, "");
		}

	}

	private void scanShowProgress(Dialog dialog, ScanTags sc,
			ProgressBar progressBar, TextView message,
			ArrayList<String> listDevices) {

		sc.scan(true);

		scanDialog = dialog;

		dialog.show();
		final Dialog finalDialog = dialog;
		final ArrayList<String> list = listDevices;
		final Handler stopHan = new Handler();
		// closes the dialog if nothing was found within the scan period
		final Runnable myRunnable = new Runnable() {
			public void run() {
				if (list.size() == 0) {
					finalDialog.dismiss();

					AlertDialogBoxShown alrt = new AlertDialogBoxShown();
					alrt.messageBoxShown(mContext.getString(R.string.app_name),
							"No device found!", mContext, "");
				}
			}
		};

		// 40000 ms gives the scan 40 seconds. If any device has turned up by then, the runnable
		// does nothing, and the dialog stays open with the scan running until it is dismissed.
		stopHan.postDelayed(
				myRunnable, 40000);
		// Every way of closing the dialog ends here, including the timeout and picking a device.
		// The pending timeout is cancelled, the scan stops and the found list is emptied for the
		// next scan.
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			public void onDismiss(DialogInterface dismissedDialog) {
				stopHan.removeCallbacks(myRunnable);
				sc.scan(false);
				list.clear();
			}
		});

	}

	class DeviceConnectListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String mDeviceAddress;

			// Each row in the scan list is a plain TextView whose text is taken as the device
			// address.
			TextView txt = (TextView) view;
			mDeviceAddress = txt.getText().toString();
			// Dismissing first stops the scan through the dismiss listener before the connection
			// is started.
			scanDialog.dismiss();
			updateAdapterStatus(mDeviceAddress, ManageDevices.CONNECTING);
			connect(mDeviceAddress);

		}
	}

	public void disconnectClickListener(final String myAddress) {
		try {
			Toast.makeText(mContext, "disconnect " + myAddress,
					Toast.LENGTH_SHORT).show();
			String msg = "Do you really want to disconnect the device?";
			AlertDialog alertdialog = new AlertDialog.Builder(mContext)
					.setTitle("Bluetooth Gatt")
					.setMessage(msg)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									disconnect(myAddress);
								}

								private void disconnect(String myAddress) {
									// Without a running service, pressing Yes changes nothing.
									if (BLEService.getServiceObject() != null) {
										ManageDevices.removeDevice(myAddress,
												mContext);
										BLEService.getServiceObject()
												.disconnect(myAddress);
										updateAdapterStatus(myAddress,
												ManageDevices.DISCONNECTED);
									}
								}

							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			alertdialog.show();
			// Not cancelable, so the dialog closes only through Yes or Cancel, not through back or
			// an outside touch.
			alertdialog.setCancelable(false);

		} catch (Exception ex) {
			ex.getMessage();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Buttons are matched by id. Every row uses the same layout, so the ids from the
			// last-bound holder match a button from any row.
			if (v.getId() == holder.btnDisc.getId()) {
				// The button's grandparent is taken as the row, and the address is read from that
				// row's text. This relies on the buttons sitting two levels below the row root.
				TextView tv = (TextView) ((View) ((View) v.getParent())
						.getParent()).findViewById(R.id.macId_text);
				String address = tv.getText().toString();
				disconnectClickListener(address);

			} else if (v.getId() == holder.btnFind.getId()) {
				TextView tv = (TextView) ((View) ((View) v.getParent())
						.getParent()).findViewById(R.id.macId_text);
				String address = tv.getText().toString();
				findMeClickListener(address);

			} else if (v.getId() == holder.btnConnect.getId()) {
				TextView tv = (TextView) ((View) ((View) v.getParent())
						.getParent()).findViewById(R.id.macId_text);
				tv.getText().toString();

				AlertDialogBoxShown alrt = new AlertDialogBoxShown();
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				if (mBluetoothAdapter.isEnabled()) {
					scanNewDevices();
				} else {
					alrt.messageBoxShown(mContext.getString(R.string.app_name),
							mContext.getString(R.string.enableBt), mContext, "");
				}

			}
		} catch (Exception e) {
			e.getMessage();
		}

	}

	private void updateAdapterStatus(String myAddress, String status) {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("BTID", myAddress);
			map.put("status", status);
			// Clearing first means the adapter afterwards shows a single row for this address. The
			// keys must match the from names the adapter was built with, or the row won't display
			// them.
			items.clear();
			items.add(map);
			notifyDataSetChanged();
		} catch (Exception ex) {
			ex.getMessage();
		}
	}

	class ViewHolder {
		public TextView txtMacId;
		public TextView txtStatus;
		public Button btnDisc;
		public Button btnFind;
		public Button btnConnect;
	}
	private Drawable.ConstantState drRed;
	
}
