/*
 * Lets the user enter a mobile number, request a verification code for it and then submit that
 * code, with both requests tagged with the device IMEI from FindIMEI. The send button checks the
 * number's format and the internet connection before passing the number field, the code widgets
 * and the buttons to SendMobileNumber. The verify button passes the typed code and number to
 * VerifyNumberMobile. Cancel puts the screen back in its number-entry state so a code can be
 * requested again.
 */
package smart.busprovider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import smart.utils.CheckInternetConnection;
import smart.webservices.SendMobileNumber;
import smart.webservices.VerifyNumberMobile;

public class VerifyMobileNumber extends Activity {
	EditText verificationcode,verifymobile;
	Button sendverificationcode,verifybutton,cancel;
	FindIMEI fi;
	TextView lableText;
	CheckInternetConnection check;
	ImageView back;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_mobile);
		fi = new FindIMEI();
		check = new CheckInternetConnection();
		verificationcode=(EditText)findViewById(R.id.vericode);
		verifymobile=(EditText)findViewById(R.id.verifymobile);
		sendverificationcode=(Button)findViewById(R.id.sendverificationcode);
		verifybutton=(Button)findViewById(R.id.verifybutton);
		lableText=(TextView) findViewById(R.id.totaltime);
		cancel=(Button)findViewById(R.id.cancel);
		back=(ImageView)findViewById(R.id.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		sendverificationcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean numberValid=false;
				String mob=verifymobile.getText().toString();
				// a valid number has at least 10 digits and starts with 6 or higher
				if (mob.length() < 10) {
					numberValid=false;
				} 
				else if(Character.digit(verifymobile.getText().toString().charAt(0), 10) < 6) {
					numberValid=false;
			    }
				else{
					numberValid=true;
				}
				if(numberValid){
					// Without a connection the number is not sent, and the user sees a message
					// instead.
					if(check.checkNow(VerifyMobileNumber.this)){
						SendMobileNumber mnv = new SendMobileNumber();
						mnv.onCreate(fi.getimei(VerifyMobileNumber.this), verifymobile, VerifyMobileNumber.this, verifybutton,verificationcode,lableText,cancel,sendverificationcode);
					}
					else{
						AlertDialogBoxShown adbs = new AlertDialogBoxShown();
						adbs.messageBoxShown("SmartCab", "Please check your internet connection.", VerifyMobileNumber.this, "");
					}
				}
				else{
					AlertDialogBoxShown adbs = new AlertDialogBoxShown();
					adbs.messageBoxShown("SmartCab", "Please enter a valid mobile number to get the verification code.", VerifyMobileNumber.this, "");
				}
			}
		});
		
		verifybutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String code=verificationcode.getText().toString();
				// Codes shorter than four characters are refused here and never sent; the
				// connection is not checked before verifying.
				if(code.length()<4){
					AlertDialogBoxShown adbs = new AlertDialogBoxShown();
					adbs.messageBoxShown("SmartCab", "Please enter a valid verification code.", VerifyMobileNumber.this, "");
				}
				else{
					VerifyNumberMobile vmn = new VerifyNumberMobile();
					vmn.onCreate(fi.getimei(VerifyMobileNumber.this),verificationcode.getText().toString() ,VerifyMobileNumber.this,verifymobile.getText().toString());
				}
				
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restores the number-entry state: the number becomes editable again, and the send
				// button, now labelled for resending, replaces the code field, timer label and
				// verify button.
				verifymobile.setEnabled(true);
				verifybutton.setVisibility(View.GONE);
				verificationcode.setVisibility(View.GONE);
				lableText.setVisibility(View.GONE);
				sendverificationcode.setVisibility(View.VISIBLE);
				sendverificationcode.setText("Resend Verification Code");
			    cancel.setVisibility(View.GONE);
				
			}
		});
		
	}
	public void onBackPressed()
	{
		// Back closes this screen directly.
		finish();
	}

}
