/*
 * Firebase messaging service that turns data messages into system notifications while the app is
 * not in the foreground. It parses the message's "data" entry as a JSON object and reads title,
 * body, an optional picture URL and an "expandable" flag. From these it chooses a big-picture,
 * big-text or plain style. Tapping the notification opens AppActivity with the JSON, plus title,
 * text and notifType "push", as its data URI. The notification id is 100 plus the numeric "type";
 * it is appended to "mf:cr:notif_ids" in Cocos2dxPrefsFile before the notification is posted. A
 * JSONException at any step ends handling with a stack trace.
 */
package com.renmelio.nova;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renmelio.novarts.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * These static fields are shared across messages and overwritten on each one.
     */
    private static NotificationManager mManager;
    private static NotificationCompat.BigPictureStyle bigPictureBuilder;
    private static NotificationCompat.Builder builder;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only show push notifications while the app is in the background
        if(AppActivity.isApponForeground())
             return;

        if ( remoteMessage == null )
            return;


        Boolean isBigPictureStyle = false;
        Boolean isBigTextStyle = false;

        // The base id is 100, and a numeric "type" is added to it. For example, type "3" gives id
        // 103.
        int notifId = 100;
        String title = "";
        String message = "";
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        Log.e(TAG, "Data Content: " + remoteMessage.getData().toString());
        try {
            // The data map is wrapped as JSON, and its "data" entry must itself be a JSON string.
            // getString throws JSONException if that entry is absent, so no notification is shown.
            JSONObject dataContentParent = new JSONObject(remoteMessage.getData());
            JSONObject dataContent = new JSONObject(dataContentParent.getString("data"));

            Log.i(TAG, "JSON_OBJECT "+dataContent.toString());

            String picUri = "";
            if(dataContent.has("type"))
                notifId += Integer.parseInt(dataContent.getString("type"));
            if(dataContent.has("title"))
                title = dataContent.getString("title");

            if(dataContent.has("body"))
                message = dataContent.getString("body");

            // With neither title nor body, nothing is shown and no id is stored.
            if(title.equals("") && message.equals(""))
                return;

            if(dataContent.has("pic_url")) {
                isBigPictureStyle = true;
                picUri = dataContent.getString("pic_url");

                Log.i(TAG, "Notification with big style at "+picUri);
            }

            // Only the exact string "true" turns on the big-text style.
            if(dataContent.has("expandable")) {
                if(dataContent.getString("expandable").equals("true")) {
                    isBigTextStyle = true;

                    Log.i(TAG, "Notification with big text");
                }
            }

            // Below API 16 both styles are cleared, so the plain notification is used.
            if (Build.VERSION.SDK_INT < 16) {
                isBigPictureStyle = false;
                isBigTextStyle = false;
            }

            builder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher);

            Context context = getApplicationContext();

            Intent appIntent = new Intent(context, AppActivity.class);
            // The tap payload gets "text" alongside the original "body". title is rewritten with
            // its already-read value.
            dataContent.put("title", title);
            dataContent.put("text", message);
            dataContent.put("notifType", "push");
            appIntent.setData(Uri.parse(dataContent.toString()));

            mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Request code 5 keeps this PendingIntent apart from the one in the local-notification
            // service, which uses 0.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity( context,5, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingNotificationIntent);

            Notification notification;
            // A picture URL takes precedence over the expandable flag when both are present.
            if(isBigPictureStyle) {
                bigPictureBuilder = new NotificationCompat.BigPictureStyle().setBigContentTitle(title).setSummaryText(message);
                Log.d(TAG, "pic url "+picUri);

                URL url = null;
                try {
                    url = new URL(picUri);
                    Bitmap bmp = null;
                    try {
                        // The image is downloaded synchronously through URL.getContent. If the URL
                        // is malformed or an IOException occurs, the big-picture style is still
                        // applied without a picture.
                        InputStream picStream = (InputStream) url.getContent();
                        bmp = BitmapFactory.decodeStream(picStream);
                        picStream.close();
                        bigPictureBuilder.bigPicture(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                notification = builder.setAutoCancel(true).setStyle(bigPictureBuilder).build();
            } else if(isBigTextStyle) {
                notification = builder.setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title)).build();
            } else {
                notification = builder.setAutoCancel(true).build();
            }

            // Remember this notif id in memory
            SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", 0);
            SharedPreferences.Editor editor = settings.edit();

            // This is the same comma-separated list the local notification service maintains. For
            // example, "3" with id 104 becomes "3,104".
            String memString = settings.getString("mf:cr:notif_ids", "");
            if(memString.isEmpty()) {
                memString += Integer.toString(notifId);
            }
            else {
                if(!AppActivity.ifNotifIdAlreadyPresent(memString, Integer.toString(notifId))) {
                    memString += ",";
                    memString += Integer.toString(notifId);
                }
            }

            Log.i(TAG, "Adding notifId to memory: "+Integer.toString(notifId));

            editor.putString("mf:cr:notif_ids", memString);
            editor.commit();

            // Optional fields default to empty strings when their keys are absent.
            String param1="",param2="",param3="",url="";
            if(dataContent.has("param1"))
                param1 = dataContent.getString("param1");
            if(dataContent.has("param2"))
                param2 = dataContent.getString("param2");
            if(dataContent.has("param3"))
                param3 = dataContent.getString("param3");
            if(dataContent.has("cta"))
                url = dataContent.getString("cta");

            // type defaults to 0 without a "type" key, matching the id base of 100.
            Integer type = 0;
            if(dataContent.has("type")) {
                type = Integer.parseInt(dataContent.getString("type"));
            }

            Log.e(TAG, "Notification Id: "+Integer.toString(notifId));

            // A later message of the same type reuses the id and replaces the earlier
            // notification.
            mManager.notify(notifId, notification);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
