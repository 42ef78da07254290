/*
 * Android service that turns alarm-delivered extras into a local notification, and can also
 * schedule such alarms. onStart reads title, action, type, version and info from the intent's
 * extras. It packs notifType "local", version, type and info into JSON, which becomes the data URI
 * of an intent that opens AppActivity. It then builds an auto-cancelling notification with a
 * bundled sound. The notification is posted only while AppActivity is absent or not in the
 * foreground, and the type is first appended to the comma-separated "mf:cr:notif_ids" list in
 * Cocos2dxPrefsFile. queueNotif schedules a broadcast to LocalNotificationReceiver through
 * AlarmManager.
 */
package com.renmelio.nova;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renmelio.novarts.R;

import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NetworkUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService extends Service {

    /**
     * Static, so every instance shares it; it is replaced on each onStart.
     */
    private static NotificationCompat.Builder builder;
    private NotificationManager mManager;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.e("Tamsin", "LocalNotificationService onCreate");

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.e("Tamsin", "Service on start");

        // With a null intent, nothing is built or posted.
        if(intent != null)
        {
            Log.e("Tamsin", "Service on start 1");

            Bundle b = intent.getExtras();

            NetworkUtil.getConnectivityState(getApplicationContext());
            Context currContext = getApplicationContext();

            Log.e("Oswin", "notif queue displaying notif");

            // type stays 0 if the JSON block throws before reading it.
            int type = 0;
            String title = b.getString("title");
            String action = b.getString("action");
            Log.e("Tamsin", "Service on start 2");

            super.onStart(intent, startId);

            Log.e("Tamsin", "Service on start 3");

            mManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent1 = new Intent(getApplicationContext(), AppActivity.class);

            JSONObject paramList = new JSONObject();

            try {
                paramList.put("notifType", "local");
                // Bundle.getInt returns 0 when "type" is absent, so 0 then becomes the
                // notification id.
                type = b.getInt("type");
                paramList.put("version", b.getString("version"));
                paramList.put("type", type);
                paramList.put("info", b.getString("info"));

                Log.e("Tamsin", "Service on start 4");

                String pid = "";

                if (currContext != null) {
                    // Mode 0 is MODE_PRIVATE. The pid read here is only logged.
                    SharedPreferences preferences =  getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", 0);
                    pid = preferences.getString("pid", "");
                }

                Log.e("Oswin", "local notif inside pid : " + pid);

            } catch (JSONException e) {
                Log.e("Tamsin", "Service on start 5");
                e.printStackTrace();
            }

            // The JSON text itself is used as the data URI, so AppActivity can read the payload
            // back from the intent's data.
            intent1.setData(Uri.parse(paramList.toString()));

            Log.e("Tamsin", "Service on start 6");

            // SINGLE_TOP with CLEAR_TOP reuses an existing AppActivity instance and clears the
            // activities above it, instead of stacking a new one.
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Log.e("Tamsin", "Service on start 7");

            PendingIntent pendingNotificationIntent = PendingIntent.getActivity( getApplicationContext(),0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.e("Tamsin", "Service on start 8");

            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(action)
                    .setContentIntent(pendingNotificationIntent);

            Notification notification = builder.setAutoCancel(true).build();

            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            AppActivity app = AppActivity.GetActivity();

            // If the app is in the foreground, nothing is posted and no id is recorded.
            if(app == null || (app != null && !app.is_app_on_foreground))
            {
                // Remember this notif id in memory
                Log.e("Tamsin", "Service on start 9");
                if(currContext != null)
                {
                    SharedPreferences settings = currContext.getSharedPreferences("Cocos2dxPrefsFile", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    String memString = settings.getString("mf:cr:notif_ids", "");
                    // The type is stored as text. For example, a stored "2,5" with type 7 becomes
                    // "2,5,7". If ifNotifIdAlreadyPresent reports 5 as present, "2,5" is left
                    // unchanged.
                    if (memString.isEmpty()) {
                        memString += Integer.toString(type);
                    } else {
                        if (!AppActivity.ifNotifIdAlreadyPresent(memString, Integer.toString(type))) {
                            memString += ",";
                            memString += Integer.toString(type);
                        }
                    }

                    Log.i("Lyle", "Adding notifId to memory: " + Integer.toString(type));

                    editor.putString("mf:cr:notif_ids", memString);
                    // commit writes synchronously, so the list is saved before the notification
                    // appears.
                    editor.commit();
                }

                // The type is used as the notification id, so a later notification of the same
                // type replaces the earlier one.
                mManager.notify(type, notification);
            }
        }
    }

    /**
     * Schedules a broadcast to LocalNotificationReceiver that carries params as extras. The intent
     * has no data and request code 1, and extras are not part of PendingIntent matching. So each
     * call matches the same PendingIntent and replaces any alarm still pending from an earlier
     * call.
     */
    public void queueNotif(Bundle params, int seconds_from_now)
    {
        Log.e("Oswin", "queueLocalNotif");

        Intent myIntent = new Intent(this, LocalNotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        myIntent.putExtras(params);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP wakes the device at wall-clock time. For example, 60 seconds gives now +
        // 60000 ms. The multiplication is done in int, so values above 2147483 seconds wrap before
        // they are added.
        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + (seconds_from_now * 1000), pendingIntent);
    }

    @Override
    public void onDestroy() {
        Log.e("LocalNotif","Alarm Services Destroyed");
        super.onDestroy();
    }

}
