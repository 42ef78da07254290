/*
 * Checks AppActivity's static bridge and Utility's helpers against a freshly launched activity.
 * The tests cover foreground tracking across pause, the confirm box's answer and visibility, the
 * keep-screen-on flag, storage paths, log lines sent through logentries to a local socket, and
 * lookup in the stored notification id list. Dialog work is posted to the main looper, so tests
 * idle it after each action before checking.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void launchTracksForeground() {
        // The launched activity is the one GetActivity returns, and both the instance field and
        // the static accessor turn false on pause.
        assertSame(activity, AppActivity.GetActivity());
        assertTrue(activity.is_app_on_foreground);
        assertTrue(AppActivity.isApponForeground());
        controller.pause();
        assertFalse(activity.is_app_on_foreground);
        assertFalse(AppActivity.isApponForeground());
    }

    private AlertDialog showConfirmBox() {
        Utility.ConfirmBox("Quit", "Leave the game?");
        // Visible is already true before the looper runs, so the call itself sets it rather than
        // the dialog showing.
        assertTrue(Utility.CancelVisible());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(box.isShowing());
        assertTrue(Utility.CancelVisible());
        return box;
    }

    @Test
    public void confirmBoxAnswersOkThenCancel() {
        // Positive gives true, negative and back press give false, and each answer hides the box.
        showConfirmBox().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utility.ConfirmResult());
        assertFalse(Utility.CancelVisible());

        showConfirmBox().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.ConfirmResult());
        assertFalse(Utility.CancelVisible());

        showConfirmBox().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.ConfirmResult());
        assertFalse(Utility.CancelVisible());
    }

    @Test
    public void cancelConfirmClosesTheBox() {
        AlertDialog box = showConfirmBox();
        // Closing from code hides the box and leaves the result false.
        Utility.CancelConfirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isShowing());
        assertFalse(Utility.CancelVisible());
        assertFalse(Utility.ConfirmResult());
    }

    @Test
    public void preventIdleTimerSleepSetsAndClearsKeepScreenOn() {
        Utility.preventIdleTimerSleep(true);
        // Checked by masking FLAG_KEEP_SCREEN_ON out of the window's attribute flags: set on true,
        // cleared on false.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Utility.preventIdleTimerSleep(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pathsPointAtFilesAndDownloads() throws Exception {
        assertEquals(activity.getFilesDir().getAbsolutePath(), Utility.novaFilesPath());
        // The public Downloads directory with /novaView/ appended, trailing slash included.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/novaView/",
                Utility.novaViewDataPath());
    }

    @Test
    public void logentriesLogSendsTheLineWithItsToken() throws Exception {
        // A loopback server on a free port with backlog 1 acts as the data hub; 10 s timeouts on
        // accept and reads keep a missing line from hanging the test.
        try (ServerSocket hub = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            hub.setSoTimeout(10000);
            // The token is sent with each line to Logentries itself; a data hub adds its own.
            assertEquals(activity.getString(com.renmelio.novarts.R.string.logentries_token), AppActivity.logentries.getToken());
            AppActivity.logentries.setUseDataHub(true);
            AppActivity.logentries.setDataHubAddr("127.0.0.1");
            AppActivity.logentries.setDataHubPort(hub.getLocalPort());
            Utility.logentriesLog("level 3 cleared");
            try (Socket client = hub.accept()) {
                client.setSoTimeout(10000);
                BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                // The new connection first carries the library's start-up line, then the logged
                // text unchanged.
                assertEquals("###J01### - Library initialised", lines.readLine());
                assertEquals("level 3 cleared", lines.readLine());
            }
        }
    }

    @Test
    public void ifNotifIdAlreadyPresentMatchesWholeIds() {
        // Whole comma-separated ids are compared: 10 is a prefix of 101 yet is not reported
        // present.
        assertTrue(AppActivity.ifNotifIdAlreadyPresent("3,101,7", "101"));
        assertFalse(AppActivity.ifNotifIdAlreadyPresent("3,101,7", "5"));
        assertFalse(AppActivity.ifNotifIdAlreadyPresent("3,101,7", "10"));
    }
}
