/*
 * Stand-in for the Cocos2d-x engine, the host that runs the native game: the engine is not rebuilt
 * here. Its activity is a plain Activity, plus the one call through which the Java side hands the
 * game a web page's message; this stand-in only prints what it receives.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public static void nativeCallbackByJS(String strParam) {
		System.out.println("Cocos2dxActivity.nativeCallbackByJS: " + strParam);
	}
}
