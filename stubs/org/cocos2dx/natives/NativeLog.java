/*
 * Stand-in for the game's native (C++) library: the Robolectric shadows beside this file implement
 * the Java side's native methods by logging each call, with its arguments, under TAG.
 * A test reads what the game received with ShadowLog.getLogsForTag(NativeLog.TAG).
 */
package org.cocos2dx.natives;

import android.util.Log;

import java.util.Arrays;

public class NativeLog {

    public static final String TAG = "NativeGame";

    static void call(String name, Object... args) {
        Log.i(TAG, name + Arrays.toString(args));
    }
}
