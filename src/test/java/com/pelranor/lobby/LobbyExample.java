/*
 * Opens the web view the way the game does, using the url from the system property "url" or a
 * default. It then prints the url the WebView loaded and its user agent, and asserts nothing.
 */
package com.pelranor.lobby;

import static org.robolectric.Shadows.shadowOf;

import com.pelranor.common.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program as Android would, outside the default test run:
 * mvn -q test -Dtest=LobbyExample -Durl=https://example.com/
 * The game's part: InitInfo with the url, then lobby's opener.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyExample {
	@Test
	public void openWebView() {
		// setup has to come first, because it runs lobby.onCreate, which sets the static activity
		// that OpenWebView uses.
		Robolectric.buildActivity(lobby.class).setup();
		MyWebView.InitInfo(System.getProperty("url", "https://example.com/"), "Example", "0");
		lobby.OpenWebView();
		MyWebView webView = (MyWebView) ShadowDialog.getLatestDialog();
		System.out.println("loaded: " + shadowOf(webView.GetWebView()).getLastLoadedUrl());
		System.out.println("user agent: " + webView.GetWebView().getSettings().getUserAgentString());
	}
}
