package com.jalvafen.valentine2012;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Closes itself after any single preference change.
 */
public class ValentineSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	// The interstitial ad
	private InterstitialAd mInterstitialAd;
	
	// Tap toggle
	private static boolean tap = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize the mobile ads SDK
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		
		// Create the interstitial ad
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		// Prepare Ad request
		AdRequest adRequest = new AdRequest.Builder().build();
		
		// Load the interstitial ad
        mInterstitialAd.loadAd(adRequest);
		
		// Must come before the preference resource is inflated so values are read from and written
		// to this file.
		getPreferenceManager().setSharedPreferencesName(ValentineWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.valentinesettings);
		
		// Registered on the same named file set above; unregistered in onDestroy.
		getPreferenceManager().getSharedPreferences()
								.registerOnSharedPreferenceChangeListener(this);
	}
	
	// Constructor
	public ValentineSettings(){
		
	}
	
	protected void onResume()
  	{
  		super.onResume();
	}
	
	protected void onClick()
	{
	}
	
	/**
	 * The ad is shown only if loading finished during this screen's lifetime; otherwise nothing is
	 * shown.
	 */
	protected void onDestroy() {
		// Show the interstitial ad when the user exits
		// the preferences activity
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			Log.d("TAG", "The interstitial wasn't loaded yet.");
		}
	    
		// Removed before super.onDestroy so no change callback reaches a destroyed activity.
		getPreferenceManager().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * The key is ignored, so any change to any setting closes the screen.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		finish();
	}
	
	// Getters and setters for tap 
	public static boolean isTap() {
		return tap;
	}

	public static void setTap(boolean tap) {
		ValentineSettings.tap = tap;
	}
	
	/**
	 * Some helper functions to calculate the countdown time
	 */
	// Days
		public static String getDays() {
			// The target is local midnight on the 14th of February.
			Calendar futureCal = new GregorianCalendar(2020, Calendar.FEBRUARY, 14);		
			Date nowDate = new Date();
			
			// Calculate the time difference
			long diff = futureCal.getTimeInMillis() - nowDate.getTime();
			
			// Convert milliseconds to seconds
			long seconds = diff / 1000;
			
			// Convert seconds to days
			long days = Math.round(seconds / 86400);
			
			// A past target gives a negative difference, clamped to 0 so the countdown shows "00".
			String displayDays = "";
			if(days <= 0){
				days = 0;
			}
			
			// Pads to two digits; values of 100 or more stay at their full width.
			if(days < 10){
				displayDays = "0" + days;
			}else{
				displayDays = days + "";
			}
			
			
			return displayDays;
		}
		
		
		public static String getHours(){
			Calendar futureCal = new GregorianCalendar(2020, Calendar.FEBRUARY, 14);
			Date nowDate = new Date();
			
			// Calculate the time difference
			long diff = futureCal.getTimeInMillis() - nowDate.getTime();
			
			// Convert milliseconds to seconds
			long seconds = diff / 1000;
			
			// Convert seconds to days
			long days = Math.round(seconds / 86400);
			
			// Convert seconds to hours, taking days into account
			long hours = Math.round(seconds) / 3600;
			// Leaves the hours within the current day, for example 90061 s gives 25 hours minus
			// 24, which is 1.
			hours = hours - (days * 24);
			
			String displayHours = "";
			if(hours <= 0){
				hours = 0;
			}
			
			if(hours < 10){
				displayHours = "0" + hours;
			}else{
				displayHours = hours + "";
			}			
			
			return displayHours;
		}
		
		public static String getMinutes(){
			Calendar futureCal = new GregorianCalendar(2020, Calendar.FEBRUARY, 14);
			Date nowDate = new Date();
			
			// Calculate the time difference
			long diff = futureCal.getTimeInMillis() - nowDate.getTime();
			
			// Convert milliseconds to seconds
			long seconds = diff / 1000;
			
			// Convert seconds to days
			long days = Math.round(seconds / 86400);
			
			// Convert seconds to hours, taking days into account
			long hours = Math.round(seconds) / 3600;
			hours = hours - (days * 24);
			
			// Convert seconds to minutes, taking hours into account
			long minutes = (Math.round(seconds) / 60) - (days * 24 * 60) - (hours * 60);	
			
			String displayMinutes = "";
			if(minutes <= 0){
				minutes = 0;
			}					
			
			if(minutes < 10){
				displayMinutes = "0" + minutes;
			}else{
				displayMinutes = minutes + "";
			}
						
			return displayMinutes;
		}
		
		public static String getSeconds(){
			Calendar futureCal = new GregorianCalendar(2020, Calendar.FEBRUARY, 14);
			Date nowDate = new Date();
			
			// Calculate the time difference
			long diff = futureCal.getTimeInMillis() - nowDate.getTime();
			
			// Convert milliseconds to seconds
			long seconds = Math.round(diff / 1000);
			
			// Keep only the seconds of the last minute
			seconds = Math.round(seconds) % 60;
			
			String displaySeconds = "";
			if(seconds <= 0){
				seconds = 0;
			}
			
			if(seconds < 10){
				displaySeconds = "0" + seconds;
			}else{
				displaySeconds = seconds + "";
			}
			
			return displaySeconds;
		}
		
		
		/*
		 * Function used to determine whether current screen will be main Valentine screen or countdown screen
		 */

		public static boolean isValentine(){
			Calendar futureCal = new GregorianCalendar(2020, Calendar.FEBRUARY, 14);
			Date nowDate = new Date();
			
			// Calculate the time difference
			long diff = futureCal.getTimeInMillis() - nowDate.getTime();
			
			// Convert milliseconds to seconds
			long seconds = diff / 1000;
			
			// Convert seconds to days
			long days = Math.round(seconds / 86400);
			
			// Convert seconds to hours, taking days into account
			long hours = Math.round(seconds) / 3600;
			hours = hours - (days * 24);
			
			// Convert seconds to minutes, taking hours into account
			long minutes = (Math.round(seconds) / 60) - (days * 24 * 60) - (hours * 60);	
			
			// Keep only the seconds of the last minute
			long seconds1 = Math.round(seconds) % 60;
			
			// Obtain the system date
			Calendar date1 = Calendar.getInstance();
			
			// Obtain the date to compare with
			GregorianCalendar date2 = new GregorianCalendar(2012, Calendar.FEBRUARY, 6);
			
			System.out.println("date1 :: " + date1);
			System.out.println("date2 :: " + date2);
			
			if(date1.after(date2)){
				System.out.println("date1 :: date2");
			}
			
			
			System.out.println("calendar.getTimeInMillis() :: " + futureCal.getTimeInMillis());
			
			boolean bValentine = false;
			
			// True from the target moment onward, and also within its final second, because a
			// difference under 1000 ms truncates to 0.
			if(days > 0 || hours > 0 || minutes > 0 || seconds1 > 0){
				bValentine = false;			
			}else{
				bValentine = true;
			}
			
			return bValentine;
		}
}
