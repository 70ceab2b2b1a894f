/*
 * Turns share requests, passed in as strings, into Android intents launched from the activity
 * saved by IniAndroidShare, which must run before any share call. GameShare parses the type code
 * into the static iShareType and switches on it. Some codes send text through SMS or a chooser;
 * others target a fixed package with a view link, plain text, or an image first copied into the
 * system photo folder; the rest only log or do nothing. Launch failures end in a toast posted to
 * the main thread and picked by the saved type. GameImgShare sends an existing image file to one
 * of two explicit components.
 */
package com.pelranor.common;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelranor.push.PokerConf;

import java.io.File;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidShare {
	private static Cocos2dxActivity mainActivity;
	/**
	 * Type code of the latest share request, still -1 before the first one; the error toast in
	 * GameShare reads it to pick its text.
	 */
	public static int iShareType = -1;
	public static final int WEI_XIN_SHARE = 161, WEI_XIN_FRIEND_SHARE = 162, WEI_XIN_IMG_SHARE = 165,
			QQ_SHARE = 166, FB_SHARE = 167;
	/**
	 * strAppID is read from the assets at init; strStaticTransParam keeps the transparam of the
	 * most recent GameShare or GameImgShare call.
	 */
	public static String strAppID = "", strStaticTransParam = "";
	public static Handler handlerMsg;

	public static String msg = "";

	static class ShareMsgHandle extends Handler {
		/**
		 * Held weakly so this handler does not keep the activity alive after it is destroyed.
		 */
		WeakReference<Cocos2dxActivity> mActivity;

		ShareMsgHandle(Cocos2dxActivity activity) {
			mActivity = new WeakReference<Cocos2dxActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}

	public static void IniAndroidShare(Cocos2dxActivity activity) {
		mainActivity = activity;
		handlerMsg = new ShareMsgHandle(mainActivity);
		// The last argument, an empty string, is the value used when the key is absent from the
		// asset file.
		strAppID = PokerConf.AssetsGetValueStr(mainActivity, "wechat_url_scheme", "agent.txt", "agent_info", "");
		System.out.println("AndroidShare.IniAndroidShare appid: " + strAppID);

	}

	public static void GameShare(String strShareType, String strSavePath, String strDataType, String strText,
			String strDownloadUrl, String strTitle, String strUri, String strFacebookMessage, String strFacebookUrl,
			String strTransparam) {
		System.out.println("GameShare " + strShareType + " " + strTitle + " " + strUri + " " + strFacebookMessage + " "
				+ strDataType + " " + strFacebookUrl + " " + strFacebookUrl + " transparam " + strTransparam
				+ "strDownloadUrl=" + strDownloadUrl);
		try {
			// A non-numeric code throws NumberFormatException here, before iShareType changes, and
			// lands in the generic catch with the "Open exception." toast.
			iShareType = Integer.valueOf(strShareType);
			strStaticTransParam = strTransparam;

			switch (iShareType) {
			case 0: {

			}
				break;
			case 1: {

			}
				break;
			case 2: {

			}
				break;
			case 3: {
				// AndroidApi.CanSendSMS must return exactly "1" to use the SMS composer; any other
				// result falls back to a plain-text chooser share. For text "Join" and URL "U"
				// both paths send "Join\nU".
				if (AndroidApi.CanSendSMS().equals("1")) {
					String strUrl = "smsto:";
					Uri uri = Uri.parse(strUrl);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", strText + "\n" + strDownloadUrl);
					mainActivity.startActivity(it);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, strText + "\n" + strDownloadUrl);
					mainActivity.startActivity(intent);
				}
			}
				break;
			case 4: {

			}
				break;
			case 5: {

			}
				break;
			case 6: {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, strText + "\n" + strDownloadUrl);
				mainActivity.startActivity(intent);
			}
				break;
			case 7: {
				System.out.println("FB shareDialog");

			}
				break;
			case 8: {
				System.out.println("FB sharePhoto");
			}
				break;
			case 9: {

				System.out.println("open com.whatsapp");
				// "0" in both the data type and the text means "open strDownloadUrl in the target
				// app" with ACTION_VIEW, replacing the ACTION_SEND the intent was built with.
				if (strDataType.equals("0") && strText.equals("0")) {
					Intent viewProfile = new Intent(Intent.ACTION_SEND);
					viewProfile.setPackage("com.whatsapp");
					Uri uriProfile = Uri.parse(strDownloadUrl);
					viewProfile.setAction(Intent.ACTION_VIEW);
					viewProfile.setData(uriProfile);
					mainActivity.startActivity(viewProfile);
				} else if (strDataType.equals("html")) {
					Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
					whatsappIntent.setPackage("com.whatsapp");
					whatsappIntent.setType("text/plain");
					whatsappIntent.setAction(Intent.ACTION_SEND);
					// Unlike the Messenger branch, the URL comes first here: text "Hi" and URL "U"
					// give "U\nHi".
					whatsappIntent.putExtra(Intent.EXTRA_TEXT, strDownloadUrl + "\n" + strText);
					mainActivity.startActivity(whatsappIntent);
				} else {

					Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
					whatsappIntent.setPackage("com.whatsapp");
					try {
						// The string "0" means no image; a path that is not an existing regular
						// file also falls back to a text-only share.
						if (!strSavePath.equals("0")) {
							File myFile = new File(strSavePath);
							if (myFile.isFile() && myFile.exists()) {
								// Finds where the file name starts: for "/a/b/pic.png" the index
								// is 4 and substring(5) is "pic.png". With no slash the index is
								// -1, so the whole path is used as the name.
								int index = strSavePath.lastIndexOf("/");
								// copy the image into the system photo folder first unless it already lives there
								if (!strSavePath.contains(AndroidApi.GetImagePhotoPath())) {
									String strSysPath = AndroidApi.SendImageToSysPhoto(strSavePath,
											strSavePath.substring(index + 1));
									System.out.println("SendImageToSysPhoto res = " + strSysPath);
									// Asks the media scanner to index the copied file so it shows
									// up in the gallery; strSavePath then points at the copy.
									mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://" + strSysPath)));
									strSavePath = strSysPath;
								}
								Uri imageUri = Uri.parse("file://" + strSavePath);
								whatsappIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
								whatsappIntent.setType("image/*");
							} else {
								whatsappIntent.setType("text/plain");
							}
						} else {
							whatsappIntent.setType("text/plain");
						}
					} catch (Exception e) {
						whatsappIntent.setType("text/plain");
					}
					whatsappIntent.setAction(android.content.Intent.ACTION_SEND);
					whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, strText + "\n" + strDownloadUrl);
					// Lets the receiving app read URIs that the intent carries.
					whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mainActivity.startActivity(whatsappIntent);
				}
			}
				break;
			case 10: {

				System.out.println("Messenger  com.facebook.orca");
				// Same three branches as the previous case, but aimed at com.facebook.orca; in the
				// html branch the text comes before the URL.
				if (strDataType.equals("0") && strText.equals("0")) {
					Intent viewProfile = new Intent(Intent.ACTION_SEND);
					viewProfile.setPackage("com.facebook.orca");
					Uri uriProfile = Uri.parse(strDownloadUrl);
					viewProfile.setAction(Intent.ACTION_VIEW);
					viewProfile.setData(uriProfile);
					mainActivity.startActivity(viewProfile);
				} else if (strDataType.equals("html")) {
					Intent messengerIntent = new Intent(Intent.ACTION_SEND);
					messengerIntent.setPackage("com.facebook.orca");
					messengerIntent.setType("text/plain");
					messengerIntent.setAction(Intent.ACTION_SEND);
					messengerIntent.putExtra(Intent.EXTRA_TEXT, strText + "\n" + strDownloadUrl);
					mainActivity.startActivity(messengerIntent);
				} else {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setPackage("com.facebook.orca");
					try {
						if (!strSavePath.equals("0")) {
							File myFile = new File(strSavePath);
							if (myFile.isFile() && myFile.exists()) {
								int index = strSavePath.lastIndexOf("/");
								// copy the image into the system photo folder first unless it already lives there
								if (!strSavePath.contains(AndroidApi.GetImagePhotoPath())) {
									String strSysPath = AndroidApi.SendImageToSysPhoto(strSavePath,
											strSavePath.substring(index + 1));
									System.out.println("SendImageToSysPhoto res = " + strSysPath);
									// The path is swapped before the broadcast, so the scan covers
									// the copy, just as in the previous case.
									strSavePath = strSysPath;
									mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://" + strSavePath)));
								}
								Uri imageUri = Uri.parse("file://" + strSavePath);
								intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
								intent.setType("image/*");
							} else {
								intent.setType("text/plain");
							}
						} else {
							intent.setType("text/plain");
						}
					} catch (Exception e) {
						intent.setType("text/plain");
					}

					intent.setAction(android.content.Intent.ACTION_SEND);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, strText + "\n" + strDownloadUrl);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mainActivity.startActivity(intent);
				}
			}
				break;
			case 11: {
				System.out.println("FB gameRequest");

			}
				break;
			default:
				break;

			}

		} catch (android.content.ActivityNotFoundException  anfe) {
			System.out.println("GameShare ActivityNotFoundException:" + anfe.getMessage());
			msg = anfe.getMessage();
			// 获取主线程handler处理显示
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if(iShareType==9)
					{
						Toast.makeText(AndroidApi.mainActivity, "Please Install WhatsApp.", Toast.LENGTH_LONG).show();
					}else if(iShareType==10)
					{
						Toast.makeText(AndroidApi.mainActivity, "Please Install Facebook Messenger.", Toast.LENGTH_LONG).show();
					}
					
				}
			});

		} catch (Exception e) {
			System.out.println("GameShare Exception:" + e.getMessage());
			// Covers every other failure, including a bad type code or a null activity when
			// IniAndroidShare has not run.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(AndroidApi.mainActivity, "Open exception.", Toast.LENGTH_LONG).show();

				}
			});
		}
	}

	public static void GameImgShare(String strShareType, String strPath, String strOk, String strW, String strH,
			String strTransparam) {
		strStaticTransParam = strTransparam;
		System.out.println("GameShare " + strShareType + " " + strPath + " " + strOk + " " + strTransparam);
		// Unlike GameShare, nothing here catches parse errors, so a non-numeric type, width or
		// height throws NumberFormatException out to the caller. Width and height are parsed only
		// as a check; their values are discarded.
		iShareType = Integer.valueOf(strShareType);
		Integer.valueOf(strW);
		Integer.valueOf(strH);
		// Only "1" leads to a share; a missing or non-regular file returns with no message.
		if (strOk.equals("1")) {
			System.out.println("GameImgShare 111 " + strOk + "___" + strPath);
			File file = new File(strPath);
			if (file.isFile() && file.exists()) {
				System.out.println("GameImgShare 222 " + strOk + "___" + strPath);
			} else {
				return;
			}
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent();
			// Every type other than 2 goes to the second component, so unknown codes are also sent
			// there.
			if (iShareType == 2)// 微信
			{
				ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
				intent.setComponent(comp);
			} else// 微信朋友圈
			{
				ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
				intent.setComponent(comp);
			}

			intent.setAction(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);

			try {
				// Only ActivityNotFoundException is caught; the share is then only logged and
				// shows no toast.
				mainActivity.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				System.out.println("GameImgShare ActivityNotFoundException:" + anfe.getMessage());
			}
		} else {
			System.out.println("GameImgShare 000 " + strOk + "___" + strPath);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
