/*
 * Publishes itself to AndroidApi together with a main-looper Handler that passes message 178's
 * string to the game. It also keeps the current MyWebView in a static field while the view is
 * shown, and forwards activity results to it.
 */
package com.pelranor.lobby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidShare;
import com.pelranor.common.MyWebView;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The launcher activity: sets up AndroidApi and AndroidShare, and opens the game's web view. */
public class lobby extends Cocos2dxActivity {
	/**
	 * Set in onCreate; the static getContext and OpenWebView need an activity that has been
	 * created.
	 */
	private static lobby mainActivity;
	private static MyWebView myWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		AndroidApi.mainActivity = this;
		AndroidApi.handlerMsg = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Other message codes are ignored.
				if (msg.what == 178) {
					Cocos2dxActivity.nativeCallbackByJS((String) msg.obj);
				}
			}
		};
		AndroidShare.IniAndroidShare(this);
	}

	public static Context getContext() {
		return mainActivity;
	}

	/** Called by the game after MyWebView.InitInfo: shows the web view on the UI thread. */
	public static void OpenWebView() {
		// The dialog is built on the UI thread. The method returns before the view exists, which
		// is why the tests run the main looper afterwards.
		mainActivity.runOnUiThread(() -> {
			myWebView = new MyWebView(mainActivity);
			// Clearing the field on dismiss means that later activity results go nowhere.
			myWebView.setOnDismissListener(dialog -> myWebView = null);
			myWebView.show();
		});
	}

	/** Starts the image picker for the web page's file input; the result comes back with code 6. */
	public void openImageChooserActivity() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 6);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (myWebView != null) {
			myWebView.onActivityResult(requestCode, resultCode, data);
		}
	}
}
