/*
 * Tests local and push notifications under Robolectric. launch starts AppActivity and pauses it
 * for background cases, because notifications are expected to post only while the game is not in
 * front. LocalNotificationService.queueNotif queues a local notification as an alarm, and the
 * alarm's firing starts the service again with the queued params. Push messages go straight to
 * MyFirebaseMessagingService.onMessageReceived. Posted notifications are read back by id from the
 * shadow NotificationManager, and rememberedIds reads the comma-separated list of ids that posting
 * stores in preferences.
 */
package com.renmelio.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NetworkUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    // Starts the app; background ones are paused, as when the player has left the game.
    private void launch(boolean background) {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        if (background) {
            controller.pause();
        }
    }

    private String rememberedIds() {
        // Empty string when no id has been stored yet.
        return app.getSharedPreferences("Cocos2dxPrefsFile", 0).getString("mf:cr:notif_ids", "");
    }

    private Bundle localParams() {
        Bundle params = new Bundle();
        params.putString("title", "Your fleet is back");
        params.putString("action", "Collect the loot");
        // For a local notification the type is also its notification id: 3 here is read back with
        // getNotification(3).
        params.putInt("type", 3);
        params.putString("version", "1.0");
        params.putString("info", "fleet");
        return params;
    }

    private void startLocalNotificationService(Intent intent) {
        // Each call builds a new service instance and delivers one start command (flags 0, start
        // id 1).
        Robolectric.buildService(LocalNotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void queuedLocalNotificationIsPostedWhenItsAlarmFires() {
        launch(true);
        Robolectric.setupService(LocalNotificationService.class).queueNotif(localParams(), 60);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Queued with 60, the alarm is expected more than 50000 ms from now.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // Firing the alarm runs LocalNotificationReceiver, which starts the service with the
        // alarm's extras; Robolectric only records that start, so the intent is replayed by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, LocalNotificationService.class), started.getComponent());
        startLocalNotificationService(started);
        Notification posted = shadowOf(notifications).getNotification(3);
        assertEquals("Your fleet is back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect the loot", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("3", rememberedIds());

        // A second start with the same intent must not store id 3 twice.
        startLocalNotificationService(started);
        assertEquals("3", rememberedIds());
    }

    @Test
    public void localNotificationIsNotPostedInForeground() {
        launch(false);
        // In the foreground nothing is posted and no id is stored.
        startLocalNotificationService(new Intent(app, LocalNotificationService.class).putExtras(localParams()));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("", rememberedIds());
    }

    @Test
    public void connectivityStateComesFromTheConnectivityService() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected active Wi-Fi network gives TYPE_WIFI; no active network gives
        // TYPE_NOT_CONNECTED.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkUtil.getConnectivityState(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(NetworkUtil.TYPE_NOT_CONNECTED, NetworkUtil.getConnectivityState(app));
    }

    private void push(String json) {
        // The message JSON travels as the value of the data key.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("game-server", Map.of("data", json)));
    }

    @Test
    public void pushMessageIsPostedAndRemembered() {
        launch(true);
        push("{\"type\":\"4\",\"title\":\"Raid!\",\"body\":\"Your base is under attack\"}");
        // Push ids are 100 plus the type, so type 4 is read back as 104; a message with neither
        // expandable nor pic_url gets no style template.
        Notification posted = shadowOf(notifications).getNotification(104);
        assertEquals("Raid!", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your base is under attack", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("104", rememberedIds());
    }

    @Test
    public void pushMessagesPostTheirStyles() throws Exception {
        launch(true);
        push("{\"type\":\"1\",\"title\":\"News\",\"body\":\"A long story\",\"expandable\":\"true\"}");
        // expandable set to true selects BigTextStyle.
        assertEquals(Notification.BigTextStyle.class.getName(),
                shadowOf(notifications).getNotification(101).extras.getString(Notification.EXTRA_TEMPLATE));

        File picture = File.createTempFile("push", "");
        // A BMP: the JVM's URL content handlers take it for no image and hand over its stream.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "bmp", picture);
        // A file URI lets the picture load without a network; pic_url selects BigPictureStyle with
        // the bitmap in EXTRA_PICTURE, and ids are appended in posting order, 101 then 102.
        push("{\"type\":\"2\",\"title\":\"New ship\",\"body\":\"Look\",\"pic_url\":\"" + picture.toURI() + "\"}");
        Notification posted = shadowOf(notifications).getNotification(102);
        assertEquals(Notification.BigPictureStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("101,102", rememberedIds());
    }

    @Test
    public void pushPostsNothingInForegroundForNullOrEmptyMessages() {
        launch(true);
        // Neither a null message nor one with empty title and body posts in the background, and a
        // full message posts nothing after a foreground launch.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(null);
        push("{\"type\":\"5\",\"title\":\"\",\"body\":\"\"}");
        launch(false);
        push("{\"type\":\"6\",\"title\":\"Raid!\",\"body\":\"Your base is under attack\"}");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("", rememberedIds());
    }
}
