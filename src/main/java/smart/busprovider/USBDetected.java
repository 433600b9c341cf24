/*
 * Full-screen notice shown while USB mass storage is connected, reusing the access-denied layout
 * with its own text. Its Refresh handler closes the screen once isConnected no longer finds a
 * connection.
 */
package smart.busprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class USBDetected extends Activity {
    /**
     * Set to the live instance in onCreate so other code can reach this screen.
     */
    static USBDetected activityMain;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_denied);
        activityMain = this;
        TextView tv_access = (TextView) findViewById(R.id.tv_access);
        tv_access.setText("USB Detected");

    }

    public void Refresh(View v) {
        if (!isConnected(this))
            finish();

    }

    public static boolean isConnected(Context context) {
        // Registering a null receiver registers nothing and only returns the last sticky broadcast
        // matching the filter, or null if there is none.
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_UMS_CONNECTED));
        if (intent == null) {
            return false;
        }
        intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Any returned intent matched the filter, so a non-null result means connected.
        return intent.getAction().equalsIgnoreCase(
                Intent.ACTION_UMS_CONNECTED);

    }
}
