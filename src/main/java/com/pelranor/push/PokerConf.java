/*
 * Reads one string setting from a JSON file in the app's assets, and returns the default whenever
 * any step along the way fails.
 */
package com.pelranor.push;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class PokerConf {
	/**
	 * Reads assets/strFile as JSON and returns the string strKey of its object strSection, or
	 * strDefault when the file, the section or the key is missing.
	 */
	public static String AssetsGetValueStr(Context context, String strKey, String strFile, String strSection,
			String strDefault) {
		try {
			StringBuilder strText = new StringBuilder();
			// Lines are joined without their breaks, which JSON tolerates because a raw line break
			// cannot occur inside a string.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(strFile), "UTF-8"))) {
				String strLine;
				while ((strLine = reader.readLine()) != null) {
					strText.append(strLine);
				}
			}
			// optJSONObject gives null both for a missing section and for a value that is not an
			// object, so both cases reach the default.
			JSONObject section = new JSONObject(strText.toString()).optJSONObject(strSection);
			if (section != null && section.has(strKey)) {
				return section.getString(strKey);
			}
		} catch (Exception e) {
			System.out.println("PokerConf.AssetsGetValueStr " + strFile + " Exception:" + e.getMessage());
		}
		return strDefault;
	}
}
