/*
 * Update prompt that shows the installed version name from the package manager. The button fires
 * an ACTION_VIEW intent for the app's store listing, so whichever installed app handles that
 * address opens it.
 */
package smart.busprovider;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateActivity extends Activity {
	TextView versionName;
	Button updatebutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app_activity);

		versionName = (TextView) findViewById(R.id.versionName);
		updatebutton = (Button) findViewById(R.id.registerbutton);
		try {
			versionName.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		updatebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=smart.busprovider")));
			}
		});
	}

}
