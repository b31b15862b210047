// Stand-in for the Java side of the cocos2d-x game engine, which is not rebuilt here: a plain Activity
// with the two members that shop2x calls. There is no GL thread, so runOnGLThread runs the runnable at once.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxActivity extends Activity {
	public Context getContext() {
		return this;
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
