/*
 * Only assistActivity creates an instance, and only when bResize is true. After that the layout
 * listener is the only holder of the instance, which lives as long as the view tree does.
 */
package com.pelranor.lobby;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In full screen the soft keyboard does not resize the content: this sets the content's height to
 * the visible part of the window (plus iExtraHeight) on each layout change, so input fields stay
 * above the keyboard.
 */
public class AndroidBug5497Workaround {
	private final View mChildOfContent;
	private final int iExtraHeight;
	private int iUsableHeightPrevious = 0;

	public static void assistActivity(Dialog dialog, int iExtraHeight, boolean bResize) {
		if (bResize) {
			new AndroidBug5497Workaround(dialog, iExtraHeight);
		}
	}

	private AndroidBug5497Workaround(Dialog dialog, int iExtraHeight) {
		this.iExtraHeight = iExtraHeight;
		// The dialog's content must already be set; without it, child 0 is missing and this line
		// fails.
		mChildOfContent = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		// Example: a visible frame from top 0 to bottom 1200 with iExtraHeight 60 gives 1260.
		int iUsableHeightNow = r.bottom - r.top + iExtraHeight;
		// Changing the height causes another layout pass and another call; comparing with the last
		// value keeps that from repeating forever.
		if (iUsableHeightNow != iUsableHeightPrevious) {
			mChildOfContent.getLayoutParams().height = iUsableHeightNow;
			mChildOfContent.requestLayout();
			iUsableHeightPrevious = iUsableHeightNow;
		}
	}
}
