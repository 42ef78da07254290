/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. A message is
 * delivered as FCM would deliver it, by calling onMessageReceived on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
