/*
 * Checks what starting lobby sets up, and how PokerConf falls back to its default.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidShare;
import com.pelranor.push.PokerConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	@Test
	public void startSetsUpTheApiAndReadsAgentSettings() {
		// A marker value goes in first, so the empty string read afterwards proves that starting
		// lobby rewrote the field.
		AndroidShare.strAppID = "unread";
		lobby activity = Robolectric.buildActivity(lobby.class).setup().get();
		assertSame(activity, AndroidApi.mainActivity);
		assertSame(activity, lobby.getContext());
		assertSame(Looper.getMainLooper(), AndroidApi.handlerMsg.getLooper());
		assertEquals("", AndroidShare.strAppID);
	}

	@Test
	public void agentSettingFallsBackToTheDefault() {
		lobby activity = Robolectric.buildActivity(lobby.class).setup().get();
		// The test assets hold agent.txt with an agent_info section whose wechat_url_scheme is
		// empty, so this call gives "" rather than "-". Each of the following calls removes one of
		// file, section or key.
		assertEquals("", PokerConf.AssetsGetValueStr(activity, "wechat_url_scheme", "agent.txt", "agent_info", "-"));
		assertEquals("-", PokerConf.AssetsGetValueStr(activity, "wechat_url_scheme", "missing.txt", "agent_info", "-"));
		assertEquals("-", PokerConf.AssetsGetValueStr(activity, "wechat_url_scheme", "agent.txt", "no_section", "-"));
		assertEquals("-", PokerConf.AssetsGetValueStr(activity, "no_key", "agent.txt", "agent_info", "-"));
	}
}
