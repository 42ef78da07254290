/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this repository):
 * a plain Activity whose runOnGLThread runs the runnable at once, as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
