/*
 * Decides when to ask the user to rate the app and shows the prompt as a dialog with rate,
 * remind-later and decline buttons. Launch and event counters, the first-launch and reminder
 * times, and the user's choices persist in a private SharedPreferences file named "jpRateMe".
 * jpRateMe_appLaunched and jpRateMe_userDidSignificantEvent bump their counters. When asked, they
 * also run ratingConditionsHaveBeenMet and, if it passes, build the dialog on the UI thread.
 * Setters adjust thresholds and texts, and getText replaces "%@" in any text with the app's label.
 * Every dialog outcome is reported through jpEventQueue.
 */
package com.solroto.jprateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solroto.jpeventqueue.jpEventQueue;
import com.stonetrip.android.tools.S3DXAndroidTools;

public class jpRateMe
{

	
	/**
	 * getText uses these defaults whenever the matching custom text is null or empty.
	 */
	private static final String DEFAULT_TITLE             =            "Rate %@";
	    private static final String DEFAULT_MESSAGE           =            "If you enjoy using %@, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!";
	    private static final String DEFAULT_REMIND_BUTTON_TEXT =           "Remind me later";
	    private static final String DEFAULT_CANCEL_BUTTON_TEXT =           "No, Thanks";
	    private static final String DEFAULT_RATE_BUTTON_TEXT  =            "Rate %@";

	 
	/**
	 * Each custom field stays null unless its setter gets a non-empty string.
	 */
	static String CUSTOM_URL;
	static String CUSTOM_TITLE;
	static String CUSTOM_MESSAGE;
	static String CUSTOM_REMIND_BUTTON_TEXT;
	static String CUSTOM_CANCEL_BUTTON_TEXT;
	static String CUSTOM_RATE_BUTTON_TEXT;

	

	/**
	 * Package name for the market link when CUSTOM_URL is null; set by jpRateMe_setAppId.
	 */
	static String APP_IDENTIFIER = "YOUR-PACKAGE-NAME";

	/**
	 * DEBUG FLAG
	 */
	private static boolean DEBUG = false;

	/**
	 * TRACKING VARS
	 */
	private static float DAYS_UNTIL_PROMPT = 5;
	/**
	 * Day counts are floats, so fractions work: 0.5 waits 12 hours once multiplied by
	 * DAY_IN_MILLIS.
	 */
	private static float DAYS_BEFORE_REMIND = 5;
    private static int LAUNCHES_UNTIL_PROMPT = 7;
    private static int SIGNIFICANT_EVENTS_UNTIL_PROMPT = 7;

    /**
     * Returns the label the package manager reports for this application, used to fill "%@".
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String gameName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
        return gameName;
    }

	/**
	 * Checks the conditions in a fixed order: elapsed days, launches, significant events, the two
	 * opt-out flags, then the reminder delay. It also records the first-launch time if it is
	 * missing, so the first call starts the clock. DEBUG skips every check.
	 */
	public static boolean ratingConditionsHaveBeenMet(){
		boolean bCanPromptForRating = false;
		if(DEBUG)
			return true;
		else {
					
			//Time of the first launch, recorded here if not stored yet
			long date_firstLaunch = getLongPref("date_firstlaunch", 0);
			if(date_firstLaunch == 0){
				date_firstLaunch = System.currentTimeMillis();
				putLongPref("date_firstlaunch", date_firstLaunch);
			}
			
			// With 5 days and a first launch at time t, prompting becomes possible from t +
			// 432,000,000 ms.
			if(System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) ))
			{
				//Have we launched it and processed X amount of events?
				long launch_count = getLongPref("launch_count", 0);
				// Compares the stored counters with the thresholds. The defaults need at least 7
				// launches and 7 significant events.
				if(launch_count >= LAUNCHES_UNTIL_PROMPT)
				{
					long significant_events = getLongPref("significant_events", 0);
					if(significant_events >= SIGNIFICANT_EVENTS_UNTIL_PROMPT)
					{
						// Once either flag is stored as true, no later check passes.
						if(getBooleanPref("dontshowagain", false) == false)
						{
							if(getBooleanPref("rated", false) == false)
							{
								//Time the user last asked to be reminded later, 0 if never
								long date_remind = getLongPref("date_remind", 0);
								// A reminder time of 0 means the user never chose to be reminded.
								// Otherwise the check waits DAYS_BEFORE_REMIND days from that
								// choice.
								if((date_remind == 0) || (System.currentTimeMillis() >= (date_remind + (DAYS_BEFORE_REMIND * DateUtils.DAY_IN_MILLIS) )))
									bCanPromptForRating = true;
							}
						}
						
					}
					
				}
			}
		}
		
		return bCanPromptForRating;
	}
	public static void jpRateMe_appLaunched(boolean bCanPromptForRating){
		
		// The current launch is counted before any check, so the seventh launch itself can meet
		// the default threshold.
		long launch_count = getLongPref("launch_count", 0) + 1;
		putLongPref("launch_count", launch_count);
		
		long date_firstLaunch = getLongPref("date_firstlaunch", 0);
		if(date_firstLaunch == 0){
			putLongPref("date_firstlaunch", System.currentTimeMillis());
		}
		
		if(bCanPromptForRating){
			showRateDialogIfConditionsHaveBeenMet();
		}
	
		return;
	}
	
	
	public static void jpRateMe_userDidSignificantEvent(boolean bCanPromptForRating){
		// Increments before checking, so the event that reaches the threshold can trigger the
		// prompt.
		long significant_events = getLongPref("significant_events", 0) + 1;
		putLongPref("significant_events", significant_events);
		
		if(bCanPromptForRating){
			showRateDialogIfConditionsHaveBeenMet();
		}
	}
	public static void showRateDialogIfConditionsHaveBeenMet()
	{
		// The conditions are rechecked here, so the caller's flag only enables the check and
		// cannot force the dialog.
		boolean bCanPromptForRating = ratingConditionsHaveBeenMet();
		
		if(bCanPromptForRating) {
		
			
			Activity oThis;
			oThis = S3DXAndroidTools.getMainActivity();
			
			try {
				// The catch covers only posting the Runnable; exceptions thrown inside run() are
				// not caught by it.
				oThis.runOnUiThread(new Runnable()
				{
				    public void run()
				    {
							// Texts are resolved when the dialog is built, so setters called
							// before then take effect.
							String title = getText(CUSTOM_TITLE, DEFAULT_TITLE);
							String message = getText(CUSTOM_MESSAGE,DEFAULT_MESSAGE);
							String rate_button_text = getText(CUSTOM_RATE_BUTTON_TEXT,DEFAULT_RATE_BUTTON_TEXT);
							String cancel_button_text = getText(CUSTOM_CANCEL_BUTTON_TEXT, DEFAULT_CANCEL_BUTTON_TEXT);
							String remind_button_text = getText(CUSTOM_REMIND_BUTTON_TEXT, DEFAULT_REMIND_BUTTON_TEXT);
							
							final Activity oThis = S3DXAndroidTools.getMainActivity();
							final Dialog dialog = new Dialog(oThis);
							dialog.setTitle(title);
							
							LinearLayout ll = new LinearLayout(oThis);
							ll.setOrientation(LinearLayout.VERTICAL);
							
				    	
							TextView tv = new TextView(oThis);
							tv.setText(message);
							// setWidth takes pixels, so the message width is fixed at 240 px
							// regardless of density.
							tv.setWidth(240);
							tv.setPadding(4, 0, 4, 10);
							ll.addView(tv);
							Button b1 = new Button(oThis);
							b1.setText(rate_button_text);
							b1.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					            		// The setters store empty strings as null, so an empty
					            		// custom URL falls back to the store page for
					            		// APP_IDENTIFIER. With no app to open the link, the
					            		// choice is still recorded.
					            		try {
					            			if(CUSTOM_URL==null) {
			                                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_IDENTIFIER));
			                                      oThis.startActivity(intent);
					            			} else {
					            				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CUSTOM_URL));
			                                    oThis.startActivity(i);
					            			}
					            		} catch (ActivityNotFoundException e) {
					            		}
					            		// Storing "rated" makes ratingConditionsHaveBeenMet fail
					            		// from now on.
					            		putBooleanPref("rated", true);
					                    dialog.dismiss();
					                    
			                    		jpEventQueue.push("onRateMeUserDidOptToRate");

			                    		jpEventQueue.push("onRateMeDidDisappear");
					            }
					        });    
							ll.addView(b1);  
						    Button b2 = new Button(oThis);
						    b2.setText(remind_button_text);
						    b2.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View v) {
						            		// Stores the current time, so the next prompt waits
						            		// DAYS_BEFORE_REMIND days from now.
						            		putLongPref("date_remind", System.currentTimeMillis());
						                    dialog.dismiss();
						                    jpEventQueue.push("onRateMeUserDidOptToRemindLater");
						                    jpEventQueue.push("onRateMeDidDisappear");

						            }
						        });           
							ll.addView(b2);
					        Button b3 = new Button(oThis);
					        b3.setText(cancel_button_text);
					        b3.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					                    // Storing "dontshowagain" makes
					                    // ratingConditionsHaveBeenMet fail from now on.
					                    putBooleanPref("dontshowagain", true);
					                    dialog.dismiss();
					                    jpEventQueue.push("onRateMeUserDidDeclineToRate");
					                    jpEventQueue.push("onRateMeDidDisappear");
					            }
					        });      
							   ll.addView(b3);
								
							// Back or a touch outside closes the dialog with no choice made.
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface d) {
									jpEventQueue.push("onRateMeDidDisappear");
								}
							});
							dialog.setContentView(ll);        
							dialog.show();
		                    // Each button pushes its choice event followed by
		                    // onRateMeDidDisappear, and cancelling pushes onRateMeDidDisappear
		                    // alone, pairing with this event.
		                    jpEventQueue.push("onRateMeDidAppear");

			        
				    }
				});
			} catch (Exception e) {
			}
	        
		}
	}
	public static void jpRateMe_setAppId(String sAppId)
	{
		APP_IDENTIFIER = sAppId;
	
	}
	/**
	 * Thresholds set here live only in memory and apply to the next check. They are not written to
	 * preferences.
	 */
	public static void jpRateMe_setDaysUntilPrompt(float nDaysUntilPrompt) {
		DAYS_UNTIL_PROMPT = nDaysUntilPrompt;
		
	}
	public static void jpRateMe_setLaunchesUntilPrompt(int nLaunchesUntilPrompt) {
		LAUNCHES_UNTIL_PROMPT = nLaunchesUntilPrompt;
	}
	public static void jpRateMe_setSignificantEventsUntilPrompt(int nSignificantEventsUntilPrompt) {
		SIGNIFICANT_EVENTS_UNTIL_PROMPT = nSignificantEventsUntilPrompt;
	}
	public static void jpRateMe_setDaysBeforeReminding(float nDaysBeforeReminding) {
		DAYS_BEFORE_REMIND = nDaysBeforeReminding;
	}
	public static void jpRateMe_setDebug(boolean bDebug)
	{
		// With debug on, ratingConditionsHaveBeenMet returns true at once, but launches and events
		// are still counted.
		DEBUG = bDebug;
	}
	public static void jpRateMe_setCustomUrl(String sString) {
		CUSTOM_URL = processStringOrNullIfEmpty(sString);
	}
	public static void jpRateMe_setCustomTitle(String sString) {
		CUSTOM_TITLE = processStringOrNullIfEmpty(sString);
	}
	public static void jpRateMe_setCustomMessage(String sString) {
		CUSTOM_MESSAGE = processStringOrNullIfEmpty(sString);
	}
	public static void jpRateMe_setCustomCancelButtonText(String sString) {
		CUSTOM_CANCEL_BUTTON_TEXT = processStringOrNullIfEmpty(sString);
	}
	public static void jpRateMe_setCustomRateButtonText(String sString) {
		CUSTOM_RATE_BUTTON_TEXT = processStringOrNullIfEmpty(sString);
	}
	public static void jpRateMe_setCustomRemindButtonText(String sString) {
		CUSTOM_REMIND_BUTTON_TEXT = processStringOrNullIfEmpty(sString);
	}
	/**
	 * Maps null and "" to null, so getText falls back to the default text.
	 */
	public static String processStringOrNullIfEmpty(String str) {
		if ((str == null) || str.isEmpty())	{
			return null;
		}
		return str;
	}
	
	public static String getText(String customText, String defaultText)
	{
		// Picks the custom text unless it is null or empty, then replaces every "%@". For an app
		// labelled Foo, "Rate %@" becomes "Rate Foo".
		String text = (customText==null || customText.isEmpty() ? defaultText : customText);
		return text.replace("%@", getApplicationName(S3DXAndroidTools.getMainActivity()));
	}
	
	public static SharedPreferences getPrefs(){	
		// Every preference helper reads and writes this one file through the main activity.
		return S3DXAndroidTools.getMainActivity().getSharedPreferences("jpRateMe", Context.MODE_PRIVATE);
	}
	
	public static void putBooleanPref(String key, boolean value){
		SharedPreferences prefs = getPrefs();
		
	    SharedPreferences.Editor editor = prefs.edit(); 
	    if(editor != null){
		    editor.putBoolean(key, value);
		    // commit writes synchronously, so the next read sees the new value.
		    editor.commit();
	    }
	}
	
	public static void putLongPref(String key, long value){
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit(); 
	    if(editor != null){
		    editor.putLong(key, value);
		    editor.commit();
	    }
	}
	
	public static boolean getBooleanPref(String key, boolean defaultValue){
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(key, defaultValue);
	}
	
	public static long getLongPref(String key, long defaultValue){
		SharedPreferences prefs = getPrefs();
		// A missing key returns the default; 0 stands for an unrecorded date or an empty counter.
		return prefs.getLong(key, defaultValue);
	}
}
