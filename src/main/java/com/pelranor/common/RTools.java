/*
 * Resolves resource ids by name within the app's own package through AndroidApi.mainActivity, so
 * it works only once lobby has started; an unknown name yields 0, which the caller has to check.
 */
package com.pelranor.common;

import android.content.Context;

/** Resource ids by name (0 when there is none), from the running main activity. */
public class RTools {
	public static int getLayout(String strName) {
		return GetIdentifier(strName, "layout");
	}

	public static int getID(String strName) {
		return GetIdentifier(strName, "id");
	}

	public static int getStyle(String strName) {
		return GetIdentifier(strName, "style");
	}

	public static int getDrawable(String strName) {
		return GetIdentifier(strName, "drawable");
	}

	private static int GetIdentifier(String strName, String strType) {
		Context context = AndroidApi.mainActivity;
		return context.getResources().getIdentifier(strName, strType, context.getPackageName());
	}
}
