package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import com.logentries.net.AsyncLogger;
import com.renmelio.novarts.R;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivity";
    private static AppActivity sActivity = null;

    // Remote log; its data hub settings may be changed before the first line is sent.
    public static AsyncLogger logentries = null;

    public boolean is_app_on_foreground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        logentries = new AsyncLogger();
        logentries.setToken(getString(R.string.logentries_token));
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_app_on_foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_app_on_foreground = false;
    }

    public static AppActivity GetActivity() {
        return sActivity;
    }

    public static boolean isApponForeground() {
        return sActivity != null && sActivity.is_app_on_foreground;
    }

    public static boolean ifNotifIdAlreadyPresent(String notifIds, String notifId) {
        return Arrays.asList(notifIds.split(",")).contains(notifId);
    }

    public static String GetFilesPath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }

    public static void LogentriesLog(String log) {
        if (logentries == null) {
            Log.e(TAG, "Logentries logger not created");
            return;
        }
        logentries.addLineToQueue(log);
    }
}
