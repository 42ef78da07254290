/*
 * Stand-in for the game's native library: FacebookRequest's native methods, each logged with its
 * arguments through NativeLog.
 */
package org.cocos2dx.natives;

import org.cocos2dx.cpp.FacebookRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookRequest.class)
public class ShadowFacebookRequest {

    @Implementation
    protected static void nativeOnViralRequestSuccess(String requestID, String to) {
        NativeLog.call("nativeOnViralRequestSuccess", requestID, to);
    }

    @Implementation
    protected static void nativeOnViralRequestCancel(String requestID) {
        NativeLog.call("nativeOnViralRequestCancel", requestID);
    }
}
