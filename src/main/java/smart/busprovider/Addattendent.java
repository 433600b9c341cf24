/*
 * Lets a provider add or update an attendant's profile: name, password, preferred language and a
 * photo. The photo goes from camera to crop screen to an optional upload, all through the shared
 * file field, which each step writes or reads in turn. imagetaken gates the upload button and
 * imageupload gates registration. Registering validates the inputs and hands them to
 * UpdateCabDriverDetails, with the id taken from the data manager in edit mode or from preferences
 * otherwise. The extra "change" equal to 1 selects edit mode, which prefills the form, hides the
 * password fields and treats the existing photo as already uploaded.
 */
package smart.busprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smart.utils.CheckInternetConnection;
import smart.webservices.HttpUpload;
import smart.webservices.UpdateCabDriverDetails;

@SuppressLint("ShowToast")
@SuppressWarnings({ "deprecation", "unchecked" })
public class Addattendent extends Activity {
	EditText nameedittext, psd1, cpsd1,mverify;
	Button clicknew, upload, registerbutton, verification;
	private static final int CAMERA_REQUEST = 1888;
	final int CAMERA_CAPTURE = 1;
	final int PIC_CROP = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	File file,filetoupload;
	TextView title,addSupervisorTextView;
	AlertDialog alert;
	ImageView userimageview, back;
	String photopath,oldNo;
	final String APP_PATH_SD_CARD = "/Smart/";
	final String APP_THUMBNAIL_PATH_SD_CARD = "CabProvider";
	public ArrayList<HashMap<String, Object>> attendent;
	FindIMEI findIMEI;
	Bitmap photo;
	Intent intent;
	Bundle bundle;
	String mob,editNo,editName,editImage,editPassword,photograph;
	ServiceProviderApp app;
	HashMap<String, Object> attendentValues;
	int Position;
	CheckInternetConnection checkinternet;
	AlertDialogBoxShown alertDialogBoxShown;
	Bundle _Bundle;
	// Letters and whitespace only, repeated zero or more times: "ab cd" passes and "ab1" fails,
	// but an empty string also passes, so blank names need their own check.
	String namepattern = "^[a-zA-Z\\s]*$";
	boolean takeedit=false;
	Spinner languageSpinner;
	ArrayList<String> langList;
	ArrayAdapter<String> dataAdapter;
	String langToBeUsed;
	String password;
	
	// Same letters-and-whitespace test as namepattern; the case-insensitive flag changes nothing
	// because both cases are listed, and an empty string returns true.
	public static boolean validateLetters(String txt) {

		Pattern pattern;
		Matcher matcher;

		String LETTERS_PATTERN = "^[a-zA-Z\\s]*$";
		pattern = Pattern.compile(LETTERS_PATTERN, Pattern.CASE_INSENSITIVE);

		matcher = pattern.matcher(txt);
		return matcher.matches();

	}

	String Id = "0";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	// Only imageupload is initialised here; imagetaken keeps the default false. imagetaken turns
	// true once a crop succeeds, imageupload once an upload is started or when editing.
	boolean imagetaken,imageupload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addattendent);
		
		checkinternet = new CheckInternetConnection();
		alertDialogBoxShown = new AlertDialogBoxShown();
		_Bundle = getIntent().getExtras();
		psd1 = (EditText) findViewById(R.id.password);
		back = (ImageView) findViewById(R.id.back);
		cpsd1 = (EditText) findViewById(R.id.confirmpassword);
		clicknew = (Button) findViewById(R.id.newimage);
		upload = (Button) findViewById(R.id.upload);
		findIMEI = new FindIMEI();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		app = (ServiceProviderApp) getApplication();
		// mob keys every lookup in this screen: the stored password, photo path and server id, the
		// CabID preference and the uploaded file names.
		mob = _Bundle.getString("mobileno");
		editor = pref.edit();
		addSupervisorTextView=(TextView) findViewById(R.id.addSupervisortextView);
		app = (ServiceProviderApp) getApplication();
		attendent = app.getDataManager().getmylist();
		photopath = "ic_launcher";
		languageSpinner = (Spinner)findViewById(R.id.languageSpinner);
		nameedittext = (EditText) findViewById(R.id.nameedittext);
		userimageview = (ImageView) findViewById(R.id.userimageview);
		title = (TextView) findViewById(R.id.firstname);
		registerbutton = (Button) findViewById(R.id.registerbutton);
		
		langList = new ArrayList<String>();
		
		langList.add("English");
		langList.add("Hindi");
		
		// Forces English resources before any getString call below, so the labels set in edit mode
		// come out in English whatever the device locale is.
		Locale locale = new Locale("en");
		Locale.setDefault(locale);
		Configuration config2 = new Configuration();
		config2.locale = locale;
		getBaseContext().getResources().updateConfiguration(config2,
				getBaseContext().getResources().getDisplayMetrics());
		int count = langList.size();
		String dataAtFirst = "";
		String dataAtIndex = "";
		int index = 0;
		// In edit mode the driver's current language goes to the top of the list.
		if (_Bundle.getInt("change") == 1) langToBeUsed = pref.getString("langnow", "English");
		// With no match, as in add mode where langToBeUsed is still null, index stays 0 and the
		// swap below leaves the list unchanged. Example: a stored "Hindi" gives index 1, so the
		// list becomes Hindi, English.
		for (int i = 0; i < count; i++) {
			if(langList.get(i).equals(langToBeUsed)){
				index = i;
			}
		}
		dataAtFirst = langList.get(0);
		dataAtIndex = langList.get(index);

		if (_Bundle.getInt("change") == 1) {

			// The password fields are filled and then hidden, so the equality check on register
			// passes without the user retyping anything.
			password = app.getDataManager().getIdforUpdate(mob, "PASSWORD");
			psd1.setText(password);
			cpsd1.setText(password);
			psd1.setVisibility(View.GONE);
			cpsd1.setVisibility(View.GONE);
			nameedittext.setText(_Bundle.getString("name"));

			photograph = app.getDataManager().getIdforUpdate(mob,
					"PIC_ADDRESS");
			// With a stored photo, file points at it so the unchanged photo is sent again on
			// update; otherwise a new timestamped .jpg under /Smart/CabProvider is prepared for
			// the camera.
			if (photograph != null) {
				file = new File(photograph);
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				userimageview.setImageBitmap(bm);

			}
			
				else{file = new File(Environment.getExternalStorageDirectory()
						+ APP_PATH_SD_CARD + APP_THUMBNAIL_PATH_SD_CARD);
						file.mkdirs();
						file = new File(
								file,
								new StringBuilder().append(System.currentTimeMillis())
										.append(".jpg").toString());
					}
			
			addSupervisorTextView.setText(getString(R.string.update));
			
			clicknew.setText(getString(R.string.clicknew));
			upload.setText(getString(R.string.upload));
			
			
			nameedittext.setHint(getString(R.string.name));
			psd1.setHint(getString(R.string.password));
			cpsd1.setHint(getString(R.string.cpassword));
		
			// Edit mode counts the existing photo as uploaded, so an update is allowed without
			// taking a new picture.
			imageupload = true;
			registerbutton.setText(getString(R.string.update));
			takeedit = true;
		} else {
			// Add mode: creates the /Smart/CabProvider folder on external storage and names the
			// future photo after the current time in milliseconds, as in <millis>.jpg; the camera
			// writes into this file.
			file = new File(Environment.getExternalStorageDirectory()
					+ APP_PATH_SD_CARD + APP_THUMBNAIL_PATH_SD_CARD);
			file.mkdirs();
			file = new File(file, new StringBuilder()
					.append(System.currentTimeMillis()).append(".jpg")
					.toString());
		}
		
		// move the selected language to the top of the list
		langList.set(0, dataAtIndex);
		langList.set(index, dataAtFirst);

		dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, langList);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Android reports the initial position 0 as a selection, so langToBeUsed receives the
		// language moved to the top even if the user never touches the spinner.
		languageSpinner.setAdapter(dataAdapter);
		
		languageSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View arg1,
							int position, long arg3) {
						langToBeUsed = parent.getItemAtPosition(position)
								.toString();

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		clicknew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		upload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a crop has succeeded. imageupload is set as soon as
				// UploadImage returns, not from any reply of the server.
				if (imagetaken == true) {
					
					if (checkinternet.checkNow(Addattendent.this)) {
					UploadImage(filetoupload);
					
					imageupload=true;
					} else {
						AlertDialogBoxShown adbs = new AlertDialogBoxShown();
						 adbs.messageBoxShown("BusTracker", "Please check your internet connection", Addattendent.this, "");
					}
					
				}

			}
		});

		registerbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: connection, photo uploaded, passwords equal, name not
				// blank, name matching namepattern; the first one that fails shows its message and
				// stops the rest.
				if(checkinternet.checkNow(Addattendent.this)) {
					
						if(imageupload){
							if (psd1.getText().toString()
									.equals(cpsd1.getText().toString())) {

								String name = nameedittext.getText().toString();
								// Empty and blank names are caught here. Any other input must
								// pass namepattern.
								if(name.trim().equals(""))
								{
									alertDialogBoxShown.messageBoxShown("BusTracker", "Please enter a valid name.", Addattendent.this, "");
									
								}
								else if (!Pattern.compile(namepattern)
										.matcher(name).matches()) {
									alertDialogBoxShown.messageBoxShown("BusTracker", "Please enter a valid name.", Addattendent.this, "");
									
									
								} else {
									UpdateCabDriverDetails UCDD = new UpdateCabDriverDetails();
									String uid;
									// Editing uses the server id stored for this number; adding
									// uses the "CabID" plus mobile preference, or an empty string
									// if it was never saved.
									if(takeedit){
										
									uid = app.getDataManager().getIdforUpdate(mob, "serverId");
									
									}
									else{
									uid = pref.getString("CabID" + mob, "");

									}
									// file is passed both as a path and as an object; it is the
									// photo on screen, whether newly cropped or the stored one.
									UCDD.onCreate(uid, nameedittext.getText().toString(),
											psd1.getText().toString(), mob, file.getAbsolutePath(),
											Addattendent.this, app, file,langToBeUsed);
								}

							} else {
								alertDialogBoxShown.messageBoxShown("BusTracker", "Password and confirm password should be same.", Addattendent.this, "");
								
							}
							}else{
								alertDialogBoxShown.messageBoxShown("BusTracker", "Please upload image before registering.", Addattendent.this, "");
								
							}
						}
					else{
						alertDialogBoxShown.messageBoxShown(getString(R.string.smart), getString(R.string.checkinternet), Addattendent.this, "");
						
					}
					
			}
		});

		userimageview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();

			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Asks a camera app to write the full-size photo to the current file; the result comes back in
	// onActivityResult under CAMERA_REQUEST. If no camera app exists the error is only logged.
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(file);
			} else {
				// no external storage: let the camera write into internal storage, the
				// provider's file, which crop and preview then read
				file = new File(getFilesDir(), "temp_photo.jpg");
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CAMERA_REQUEST);
		} catch (ActivityNotFoundException e) {
			Log.d("", "cannot take picture", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			// The camera has written into file, so it goes straight to the crop screen; the
			// cropped picture is read back from the same file below.
			if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

				startCropImage(file);

			} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
				// filetoupload is assigned before the path check, but when the crop returns no
				// path imagetaken stays false, so the upload button still does nothing.
				filetoupload = file;
				String path = data.getStringExtra(CropImage.IMAGE_PATH);
				if (path == null) {

					return;
				}
				imagetaken = true;

				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				ImageView picView = (ImageView) findViewById(R.id.userimageview);
				picView.setImageBitmap(bitmap);
			}
		}
	}

	public void MovetoAddAttendent() {
		finish();

	}

	// Writes the bitmap as PNG into /Smart/ServiceProvider under a millisecond-timestamp name
	// without extension, and replaces the file field with it, so later crop, upload and register
	// steps use this image. On any exception the same field is returned, holding whatever was
	// written so far.
	public File saveImageToExternalStorage(Bitmap image) {
		String fullPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Smart/" + "ServiceProvider";

		try {
			File dir = new File(fullPath);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			file = new File(fullPath, String.valueOf(System.currentTimeMillis()));

			file.createNewFile();
			OutputStream fOut = new FileOutputStream(file);

			// Quality 100 has no effect for PNG, which is lossless.
			image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();

			return file;
		} catch (Exception e) {

			return file;
		}
	}

	// Aspect 2 by 2 fixes the crop box to a square; the result returns under
	// REQUEST_CODE_CROP_IMAGE.
	private void startCropImage(File mFileTemp) {

		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
		intent.putExtra(CropImage.SCALE, true);
		intent.putExtra(CropImage.ASPECT_X, 2);
		intent.putExtra(CropImage.ASPECT_Y, 2);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	public void onBackPressed() {
		finish();

	}

	// Streams the photo to the upload page under names built from the mobile number, so mob 12345
	// gives 12345.JPG and 12345.jpg. The stream is handed to HttpUpload and not closed here; a
	// missing file is only logged.
	private void UploadImage(File pictureFile) {
		FileInputStream fstrm;
		try {
			fstrm = new FileInputStream(pictureFile);
			HttpUpload httpUpload = new HttpUpload();
			httpUpload.onCreate(app,
					"http://upload.bustracker.example/SaveDriverImage.aspx", mob
							+ ".JPG", mob + ".jpg", Addattendent.this, fstrm);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

	}
}
