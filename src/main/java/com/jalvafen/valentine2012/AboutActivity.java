/*
 * Shows a title-less activity whose only content is an "About" alert dialog, and closes the
 * activity when that dialog is cancelled.
 */
package com.jalvafen.valentine2012;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class AboutActivity extends Activity {
	private AlertDialog ad = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ad = new AlertDialog.Builder(this)
							.setTitle("About")
							.setMessage("Brought to you by Example Apps")
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								// The dialog sets no buttons, so cancelling it is the only shown
								// way to dismiss it and finish the activity.
								public void onCancel(DialogInterface di){
									ad.dismiss();
									finish();
								}
							})
							.show();
	}
}
