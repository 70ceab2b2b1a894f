/*
 * Puts one window into immersive sticky full screen, where an edge swipe shows the bars only for a
 * moment and does not clear the flags.
 */
package org.cocos2dx.lib;

import android.view.View;
import android.view.Window;

public class ExScreenAdapt {
	/** Hides the navigation bar of the window: full screen, immersive sticky. */
	public static void hideBottomMenuWithWindow(Window window) {
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
