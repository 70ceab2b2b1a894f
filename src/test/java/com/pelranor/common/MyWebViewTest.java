/*
 * Robolectric tests of MyWebView, the dialog that lobby opens for the game's web pages. Each test
 * starts a fresh lobby, calls MyWebView.InitInfo as the game would, opens the dialog through
 * lobby.OpenWebView and then runs the main looper. It then drives the dialog by calling the
 * WebViewClient, WebChromeClient and download listener that the shadow recorded, the way WebView
 * itself would call them. Two tests run real loopback servers, one for WebSocket and one for HTTP.
 */
package com.pelranor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelranor.lobby.lobby;
import com.sellaza.higgs.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
	/**
	 * Robolectric's WebView never fetches this url; only the recorded loaded url is checked.
	 */
	private static final String PAGE = "http://127.0.0.1/page";
	private lobby activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(lobby.class).setup().get();
	}

	/** The game's part: full-screen InitInfo, then lobby's opener. */
	private MyWebView open(String strTitle, String strRotate) {
		// The three-argument InitInfo opens full screen, unlike the four-argument form with a
		// size, which gives a floating window.
		MyWebView.InitInfo(PAGE, strTitle, strRotate);
		return open();
	}

	private MyWebView open() {
		lobby.OpenWebView();
		idle();
		// The dialog is created in a posted runnable, so the looper is idled before the latest
		// dialog is taken.
		return (MyWebView) ShadowDialog.getLatestDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensSizedThenFullScreenWithProgressBar() {
		MyWebView.InitInfo("http://127.0.0.1/small", "News", "320", "480");
		MyWebView sized = open();
		assertTrue(sized.isShowing());
		assertTrue(sized.getWindow().isFloating());
		assertEquals("http://127.0.0.1/small", shadowOf(sized.GetWebView()).getLastLoadedUrl());

		MyWebView dlg = open("News", "0");
		WebView web = dlg.GetWebView();
		assertFalse(dlg.getWindow().isFloating());
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getUserAgentString().endsWith("; myappwebview/com.sellaza.higgs/1.05/my_end"));
		// not rotated: the content is sized to the visible window on layout
		View content = ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getLayoutParams().height > 0);

		View bar = dlg.findViewById(R.id.loadingbar);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The page callbacks are called by hand; they post the loading bar change, so the looper
		// runs before each check.
		client.onPageStarted(web, PAGE, null);
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		client.onPageFinished(web, PAGE);
		idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void browsesLinksGojekBackAndDownloads() {
		MyWebView dlg = open("Toko", "1");
		WebView web = dlg.GetWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// An http link stays inside the view: the client loads it itself, returns true and starts
		// no activity. A gojek link leaves the app through an intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
		assertEquals("http://127.0.0.1/next", shadowOf(web).getLastLoadedUrl());
		assertNull(next());
		client.shouldOverrideUrlLoading(web, "gojek://pay?id=1");
		assertEquals("gojek://pay?id=1", next().getDataString());

		// With history available, back goes back within the page and the dialog stays open.
		shadowOf(web).setCanGoBack(true);
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(dlg.isShowing());

		// A download is handed to the system as ACTION_VIEW of its url, whatever its mime type.
		shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/app.apk", "ua", "", "application/zip", 9);
		Intent download = next();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/app.apk", download.getDataString());
	}

	private static Message transport(WebView web) {
		// Builds the message that WebView passes to onCreateWindow, aimed at a main-looper
		// handler.
		return Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
	}

	@Test
	public void alertAndPopupWindow() {
		MyWebView dlg = open("News", "0");
		WebView web = dlg.GetWebView();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// A JsResult with a receiver that does nothing, since only the alert's title and text are
		// checked.
		chrome.onJsAlert(web, PAGE, "low balance", new JsResult(r -> { }));
		idle();
		assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("low balance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The popup WebView becomes child 0 of the main one. Its own client sends market links out
		// as intents, and clicking its first child removes the popup.
		assertTrue(chrome.onCreateWindow(web, false, true, transport(web)));
		WebView popup = (WebView) web.getChildAt(0);
		shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "market://details?id=x");
		assertEquals("market://details?id=x", next().getDataString());
		popup.getChildAt(0).performClick(); // web_home
		assertEquals(0, web.getChildCount());

		chrome.onCreateWindow(web, false, true, transport(web));
		// While a popup is open, back closes the popup first and leaves the main page's history
		// alone.
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, web.getChildCount());
		assertEquals(0, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void uploadsTheChosenFileOrNull() {
		WebView web = open("News", "0").GetWebView();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		List<Uri[]> got = new ArrayList<>();
		Uri pic = Uri.parse("content://media/external/images/media/7");

		// got::add records each value the page's callback receives.
		chrome.onShowFileChooser(web, got::add, null);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(6, picker.requestCode);
		// The pick returns through lobby.onActivityResult to the open view as a one-element array.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pic));
		assertArrayEquals(new Uri[] { pic }, got.get(0));

		chrome.onShowFileChooser(web, got::add, null);
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// A cancel still calls the callback, with null; the second entry in got shows that it was
		// called.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, got.size());
		assertNull(got.get(1));
	}

	@Test
	public void pageCallsTheGame() {
		MyWebView dlg = open("News", "0");
		assertSame(dlg, shadowOf(dlg.GetWebView()).getJavascriptInterface("wst"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured to read what nativeCallbackByJS prints, and restored in finally
		// so that a failed test does not leave it redirected.
		System.setOut(new PrintStream(printed, true));
		try {
			dlg.CallbackByJS("buy_7", "false");
			idle();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Cocos2dxActivity.nativeCallbackByJS: buy_7"));
		assertTrue(dlg.isShowing());

		// a link to another site: its page gets no bridge until the game's own page is back
		WebView web = dlg.GetWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "http://other.example/page", null);
		// From another site, even quit_app with "true" does nothing: the dialog stays open and the
		// activity keeps running.
		dlg.CallbackByJS("quit_app", "true");
		idle();
		assertTrue(dlg.isShowing());
		assertFalse(activity.isFinishing());
		// Starting the game's own page again gives the bridge back.
		client.onPageStarted(web, PAGE + "?back", null);

		dlg.CallbackByJSForWXEnjoy("title", "text", PAGE, "2");
		assertNull(next());

		// An empty message with "true" still closes the dialog and marks the quit request as sent.
		dlg.CallbackByJS("", "true");
		idle();
		assertFalse(dlg.isShowing());
		assertTrue(dlg.bQuitReqIsSend);

		MyWebView other = open();
		shadowOf(other.GetWebView()).setCanGoBack(true);
		// startFunction goes back while the page has history, and closes the dialog only once
		// there is none.
		other.startFunction();
		assertTrue(other.isShowing());
		shadowOf(other.GetWebView()).setCanGoBack(false);
		other.startFunction();
		idle();
		assertFalse(other.isShowing());

		// quit_app finishes lobby even when sent with "false" and through a dialog that has
		// already been dismissed.
		dlg.CallbackByJS("quit_app", "false");
		assertTrue(activity.isFinishing());
	}

	private static void await(WebView web, String strPrefix) throws InterruptedException {
		// The loop allows up to 500 rounds of 20 ms, about 10 seconds. Each round idles the looper
		// so that posted socket callbacks can load their javascript url, then checks the latest
		// url.
		for (int i = 0; i < 500; i++) {
			idle();
			String strUrl = shadowOf(web).getLastLoadedUrl();
			if (strUrl != null && strUrl.startsWith(strPrefix)) {
				return;
			}
			Thread.sleep(20);
		}
		fail("page never got " + strPrefix + ", last: " + shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageWebSocketTalksToTheServer() throws Exception {
		AtomicReference<String> protocol = new AtomicReference<>();
		CountDownLatch started = new CountDownLatch(1);
		// The server accepts only the subprotocol "chat", so the handshake has to carry that name.
		List<Draft> drafts = Collections.singletonList(
				new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("chat"))));
		// Port 0 lets the system pick a free port; getPort reports the bound one once the server
		// is running.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), drafts) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				protocol.set(handshake.getFieldValue("Sec-WebSocket-Protocol"));
			}

			public void onMessage(WebSocket conn, String message) {
				conn.send("echo " + message);
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		server.start();
		try {
			MyWebView dlg = open("News", "0");
			WebView web = dlg.GetWebView();
			// Waiting for onStart ensures the port is bound before its number goes into the url.
			assertTrue(started.await(5, TimeUnit.SECONDS));
			// The url and the protocol travel in one message, separated by underscores after the
			// wsurl_wsprotocol_ prefix.
			dlg.CallbackByJS("wsurl_wsprotocol_ws://127.0.0.1:" + server.getPort() + "_chat", "false");
			await(web, "javascript:chatWebSocket.onopen()");
			assertEquals("chat", protocol.get());
			dlg.CallbackByJS("wssend_hello", "false");
			await(web, "javascript:chatWebSocket.onmessage(\"echo hello\")");
			// A close from the server side with code 1000 has to reach the page's onclose with
			// that code.
			for (WebSocket conn : server.getConnections()) {
				conn.close(1000, "bye");
			}
			await(web, "javascript:chatWebSocket.onclose(");
			assertTrue(shadowOf(web).getLastLoadedUrl().contains("1000"));
			// A send after the close reaches the page as onerror instead of throwing.
			dlg.CallbackByJS("wssend_late", "false");
			await(web, "javascript:chatWebSocket.onerror(");
		} finally {
			server.stop();
		}
	}

	@Test
	public void readsThePageTitle() throws Exception {
		// The JDK HttpServer on a free loopback port serves one fixed page, which getHtmlSource
		// fetches over the network.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The title sits on its own line between other tags, so the extraction is tested
			// across line breaks.
			byte[] page = "<html><head>\n<title>Higgs Shop</title>\n</head><body>x</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		http.start();
		try {
			MyWebView dlg = open("News", "0");
			String html = dlg.getHtmlSource("http://127.0.0.1:" + http.getAddress().getPort() + "/");
			assertTrue(html.contains("<body>x</body>"));
			assertEquals("Higgs Shop", dlg.getTitle(html));
			dlg.ChangeTitle(dlg.getTitle(html));
			// ChangeTitle writes to the view with id "title", which is looked up by name through
			// RTools.
			assertEquals("Higgs Shop", ((TextView) dlg.findViewById(RTools.getID("title"))).getText().toString());
		} finally {
			http.stop(0);
		}
	}
}
