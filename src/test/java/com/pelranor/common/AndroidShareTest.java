/*
 * Robolectric tests of AndroidShare's sharing paths. Each case calls the share helper and then
 * reads what Robolectric recorded: the next started intent, the broadcasts and the latest toast. A
 * new lobby starts before each test so that AndroidApi and AndroidShare are ready. appShare runs
 * the same link, html, image and missing-app checks for two apps.
 */
package com.pelranor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelranor.lobby.lobby;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidShareTest {
	/**
	 * A loopback url that is never fetched; it only travels as intent data and text.
	 */
	private static final String URL = "http://127.0.0.1/get";
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private lobby activity;
	private Application app;

	@Before
	public void launch() {
		// setup drives the activity through create and resume, so lobby.onCreate prepares
		// AndroidApi and AndroidShare for every test.
		activity = Robolectric.buildActivity(lobby.class).setup().get();
		app = activity.getApplication();
	}

	private static void share(String strType, String strSavePath, String strDataType, String strText) {
		AndroidShare.GameShare(strType, strSavePath, strDataType, strText, URL, "title", "uri", "fbmsg", "fburl", "tp");
	}

	private Intent next() {
		// Pops the oldest started intent, or gives null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	private String toast() {
		// Posted work runs only when the main looper idles, so the toast exists only after that.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void textShareSendsSmsOnlyWhenTheDeviceCan() {
		// Telephony plus a ready SIM, the pair that AndroidApi.CanSendSMS checks, makes type "3"
		// send an SMS with the text, a line break and the url.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
		share("3", "0", "0", "hi");
		Intent sms = next();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("hi\n" + URL, sms.getStringExtra("sms_body"));

		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// Without a usable SIM, types 3 and 6 both fall to a plain-text send.
		for (String strType : new String[] { "3", "6" }) {
			share(strType, "0", "0", "hi");
			Intent text = next();
			assertEquals(Intent.ACTION_SEND, text.getAction());
			assertEquals("text/plain", text.getType());
			assertEquals("hi\n" + URL, text.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	/** Link, html and image shares of one app, then its toast when the app is missing. */
	private void appShare(String strType, String strPackage, String strHtmlText, String strMissing) throws Exception {
		// With data type and text both "0", only the url is shared, opened in the app's package.
		share(strType, "0", "0", "0");
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(strPackage, view.getPackage());
		assertEquals(URL, view.getDataString());

		share(strType, "0", "html", "hi");
		assertEquals(strHtmlText, next().getStringExtra(Intent.EXTRA_TEXT));

		File image = tmp.newFile(strPackage + ".png");
		Files.write(image.toPath(), PNG);
		// The image lies outside the photo folder, so it is copied there under its own name and
		// announced by a broadcast of the copy's file uri; the copy is what gets sent.
		share(strType, image.getPath(), "png", "hi");
		String strCopy = AndroidApi.GetImagePhotoPath() + image.getName();
		assertArrayEquals(PNG, Files.readAllBytes(new File(strCopy).toPath()));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(Uri.parse("file://" + strCopy), broadcasts.get(broadcasts.size() - 1).getData());
		Intent send = next();
		assertEquals(strPackage, send.getPackage());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("file://" + strCopy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("hi\n" + URL, send.getStringExtra(Intent.EXTRA_TEXT));

		// already in the photo folder: shared as it is, no second copy or scan
		int iBroadcasts = broadcasts.size();
		share(strType, strCopy, "png", "hi");
		assertEquals(Uri.parse("file://" + strCopy), next().getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(iBroadcasts, shadowOf(app).getBroadcastIntents().size());

		// With checkActivities on, an intent that no installed app handles fails to start, so
		// GameShare shows the install toast. It is switched off again for the shares that follow.
		shadowOf(app).checkActivities(true);
		share(strType, "0", "html", "hi");
		assertEquals(strMissing, toast());
		shadowOf(app).checkActivities(false);
	}

	@Test
	public void whatsAppShare() throws Exception {
		appShare("9", "com.whatsapp", URL + "\nhi", "Please Install WhatsApp.");
	}

	@Test
	public void messengerShare() throws Exception {
		appShare("10", "com.facebook.orca", "hi\n" + URL, "Please Install Facebook Messenger.");
	}

	@Test
	public void otherFailureShowsOpenException() {
		// An unknown type ends in the generic failure toast.
		share("nine", "0", "0", "0");
		assertEquals("Open exception.", toast());
	}

	@Test
	public void weChatImageShareGoesToFriendOrTimeline() throws Exception {
		File image = tmp.newFile("wx.png");
		AndroidShare.GameImgShare("2", image.getPath(), "1", "640", "960", "tp");
		Intent friend = next();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", friend.getComponent().getClassName());
		assertEquals("image/*", friend.getType());
		// This is the original file's uri: no copy into the photo folder is made on this path.
		assertEquals(Uri.fromFile(image), friend.getParcelableExtra(Intent.EXTRA_STREAM));

		AndroidShare.GameImgShare("4", image.getPath(), "1", "640", "960", "tp");
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", next().getComponent().getClassName());

		// The third argument "0", a missing file and a missing WeChat each start nothing and throw
		// nothing. The single null check at the end covers all three, because next() would return
		// any intent they had started.
		AndroidShare.GameImgShare("2", image.getPath(), "0", "640", "960", "tp");
		AndroidShare.GameImgShare("2", image.getPath() + ".gone", "1", "640", "960", "tp");
		shadowOf(app).checkActivities(true); // WeChat missing: the game goes on
		AndroidShare.GameImgShare("2", image.getPath(), "1", "640", "960", "tp");
		assertNull(next());
	}
}
