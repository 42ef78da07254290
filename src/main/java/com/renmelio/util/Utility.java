/*
 * Static helpers that let the game code reach Android services: storage paths, a yes/no confirm
 * dialog, keeping the screen awake, remote logging and joining strings. The confirm dialog works
 * through shared static state that callers poll. ConfirmBox marks a request as pending and posts
 * ConfirmBox2 to the main thread. ConfirmBox2 shows the dialog and stores it. The buttons or a
 * cancel then clear the dialog and set the result, which callers read through CancelVisible and
 * ConfirmResult.
 */
package com.renmelio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class Utility {
    /**
     * True from the moment ConfirmBox is called until ConfirmBox2 has shown the dialog, so a poll
     * made while the post is still queued still counts as a visible box.
     */
    static boolean showingConfirmBox = false;
    /**
     * The dialog on screen, or null when none is shown or after any button press or cancel.
     */
    static AlertDialog curConfirmBox = null;
    /**
     * Becomes true only through the OK button; every new request, cancel or CANCEL press resets it
     * to false.
     */
    static boolean confirmResult = false;
    
    /**
     * Returns the folder under the public Downloads directory with a trailing slash; the directory
     * is not created here.
     */
    public static String novaViewDataPath() throws IOException
    {

      File downloadsDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      return downloadsDir.getAbsolutePath()+ "/novaView/";
    	
    }

    public static String novaFilesPath()
    {
    	return AppActivity.GetFilesPath();

    }	


    /**
     * Dialog.cancel() also fires the OnCancelListener set in ConfirmBox2, which clears the same
     * fields again, so the result ends up false either way.
     */
    static public void CancelConfirm() {
    	if (curConfirmBox != null) {
    		curConfirmBox.cancel();
    	    curConfirmBox = null;
    	}
    	confirmResult = false;
    }

    static public boolean ConfirmResult() {
    	return confirmResult;
    }

    /**
     * Trace: right after ConfirmBox the dialog is null and the pending flag is true, giving true.
     * Once it is shown, the dialog is non-null, giving true, and the pending flag is cleared.
     * After OK or CANCEL both are cleared, giving false.
     */
    static public boolean CancelVisible() {
    	
    	boolean vis = true;
    	
    	if (curConfirmBox != null) {
    		// Dialog is up, so it is no longer pending
    		showingConfirmBox = false;
    	}
    	else {
    		if (showingConfirmBox == false)
    			vis = false;
    	}
    	return vis;
    }

    
    /**
     * Callers may be off the UI thread, so the dialog is built on the main looper. The flags are
     * set first so that a poll made right away already sees a pending box.
     */
    static public void ConfirmBox(final String title, final String message) {

    	showingConfirmBox = true;
    	confirmResult = false;
    	
	    AppActivity activity = AppActivity.GetActivity();

	    Context context1 = activity.getApplicationContext();
	    Handler mainHandler = new Handler(context1.getMainLooper());
	    Runnable myRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	Utility.ConfirmBox2(title,message);
	        }
	    };
	    mainHandler.post(myRunnable);
    	
    } 	
    
    static public void ConfirmBox2(String title, String message) {

    	Log.d("Alert Dialog ","44444--------------------------");
    	// The activity, not the application context, is used because an AlertDialog needs an
    	// activity window to attach to.
    	AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.GetActivity());
    	
        builder.setMessage(message)
        	   .setCancelable(true)
        	   .setTitle(title)
               .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialogInterface, int i) {
                	    Log.w("CONFIRM","CANCEL!");
    	    	    	curConfirmBox = null;
    			    	confirmResult = false;
                	
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                	    curConfirmBox = null;
                	    confirmResult = false;
                   }
               })
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
        	    	curConfirmBox = null;
			    	confirmResult = true;
                  }
               });
        AlertDialog alert = builder.create();
        alert.show();
    	
        // Stored only after show(), on the main thread; from then on CancelVisible relies on this
        // reference rather than on the pending flag.
        curConfirmBox = alert;
        showingConfirmBox = false;
    }
    
    // Keeps the screen on (or stops doing so) so the app does not go to sleep mode.
    public static void preventIdleTimerSleep(final boolean prevent) {
    	
    	// Window flags are changed on the UI thread, which owns the activity window, whichever
    	// thread called this.
    	if (prevent) {
            AppActivity.GetActivity().runOnUiThread(
                new Runnable() {
         	       @Override
         	       public void run() {
         	    	   Log.i("IdleTimer", "Preventing app from sleep");
         	    	   AppActivity.GetActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         	       }});    		
    	}
    	else {
            AppActivity.GetActivity().runOnUiThread(
                    new Runnable() {
             	       @Override
             	       public void run() {
             	    	   Log.i("IdleTimer", "Stop preventing app from sleep");
             	    	   AppActivity.GetActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
             	       }});    		    		
    	}
    }
    
    // Log message to logentries
    public static void logentriesLog(String log) {
    	AppActivity.LogentriesLog(log);
    }
    
    /**
     * The delimiter goes only between elements. For example, ["a","b","c"] with "," gives "a,b,c",
     * one element gives just that element, and an empty list gives "". A null list throws when the
     * loop starts.
     */
    public static String joinList(List<String> list, String delimiter) {

        // Create a StringBuilder to append our output.
        StringBuilder output = new StringBuilder();
        int i = 0;
        // Iterate through the list.
        for (String string : list) {
            if (i > 0) {
                // Separate string followed by "delimiter".
                output.append(delimiter);
            }
            // Add the string.
            output.append(string);
            // Increment the counter.
            i++;
        }

        return output.toString();

    }


}
