package com.renmelio.nova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Receives the alarm set by LocalNotificationService.queueNotif and starts the service with its params.
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Tamsin", "LocalNotificationReceiver alarm received");
        Intent service = new Intent(context, LocalNotificationService.class);
        service.putExtras(intent);
        context.startService(service);
    }
}
