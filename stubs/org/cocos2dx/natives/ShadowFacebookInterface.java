/*
 * Stand-in for the game's native library: FacebookInterface's native methods, each logged with its
 * arguments through NativeLog.
 */
package org.cocos2dx.natives;

import org.cocos2dx.cpp.FacebookInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookInterface.class)
public class ShadowFacebookInterface {

    @Implementation
    protected static void nativeSetRequestInProgress(boolean result) {
        NativeLog.call("nativeSetRequestInProgress", result);
    }

    @Implementation
    protected static void nativeSetAppFriends(String friendsJson) {
        NativeLog.call("nativeSetAppFriends", friendsJson);
    }

    @Implementation
    protected static void nativeSetInvitableFriends(String friendsJson) {
        NativeLog.call("nativeSetInvitableFriends", friendsJson);
    }
}
