/*
 * Static helpers through which the game reaches Android: device facts as strings, an image copy
 * into the public camera folder, the app's own package name and version, a browser, and finishing
 * the activity. All but GetImagePhotoPath read mainActivity, so they need lobby.onCreate to have
 * run first.
 */
package com.pelranor.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's calls into Android; lobby sets mainActivity and handlerMsg at start. */
public class AndroidApi {
	/**
	 * Null until lobby.onCreate assigns it; a call that reads it before then throws
	 * NullPointerException.
	 */
	public static Cocos2dxActivity mainActivity;
	/** On the main looper; message 178 carries a web page's string to the game. */
	public static Handler handlerMsg;

	/** "1" when the device has telephony and a ready SIM, else "0". */
	public static String CanSendSMS() {
		TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The feature test says the hardware exists and the SIM state says a card is usable; an
		// absent, locked or unknown SIM gives "0".
		if (mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			return "1";
		}
		return "0";
	}

	public static String GetImagePhotoPath() {
		// Ends in a slash so that a file name can be appended directly, as SendImageToSysPhoto
		// does.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera/";
	}

	/** Copies the image into the system photo folder under strName and returns the copy's path. */
	public static String SendImageToSysPhoto(String strPath, String strName) throws IOException {
		String strDir = GetImagePhotoPath();
		new File(strDir).mkdirs();
		String strSysPath = strDir + strName;
		// A file of the same name is overwritten; both streams close even when copying fails, and
		// the IOException goes to the caller.
		try (InputStream in = new FileInputStream(strPath); OutputStream out = new FileOutputStream(strSysPath)) {
			byte[] buf = new byte[8192];
			int iLen;
			while ((iLen = in.read(buf)) > 0) {
				out.write(buf, 0, iLen);
			}
		}
		return strSysPath;
	}

	public static void GameExit(String str) {
		System.out.println("AndroidApi.GameExit " + str);
		mainActivity.finish();
	}

	public static String GetSelfPackageName() {
		return mainActivity.getPackageName();
	}

	public static String GetSelfVersion() {
		try {
			return mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void OpenBrowser(String url) {
		mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
