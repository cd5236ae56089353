package com.nd.dianjin;

import static org.junit.Assert.*;

import adserver.StubAdServer;
import com.nd.dianjin.webservice.WebServiceListener;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session, getBalance and consume against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTalkTest extends HostTest {

	/** A fresh stand-in knows no session: whatever session id the client holds gets code 2 and a new one. */
	@Before
	public void setUp() {
		initialize();
	}

	private Object[] balance() {
		final Object[] got = new Object[2];
		DianJinPlatform.getBalance(app, new WebServiceListener<Float>() {
			public void onResponse(int code, Float b) { got[0] = code; got[1] = b; }
		});
		assertTrue("getBalance never answered", host.runUntil(() -> got[0] != null));
		return got;
	}

	private Object[] consume(float amount) {
		final Object[] got = new Object[2];
		DianJinPlatform.consume(app, amount, new WebServiceListener<Integer>() {
			public void onResponse(int code, Integer id) { got[0] = code; got[1] = id; }
		});
		assertTrue("consume never answered", host.runUntil(() -> got[0] != null));
		return got;
	}

	// ---- session ----

	@Test
	public void firstSessionReplyIsPublicKeyWhichClientSavesAndRetriesWith() {
		// 2009 with a stale session -> 2; 2001 signed with the built-in key -> 1001; 2001 again -> 0; 2009 replayed
		assertEquals(Arrays.asList(2009, 2001, 2001, 2009), server.acts());
		String saved = app.getSharedPreferences("publickey", 0).getString("key", null);
		assertNotNull(saved);
		assertTrue(saved.matches("[0-9A-F]{128}"));
		assertFalse(saved.startsWith("B60D4628"));
	}

	@Test
	public void restartedServerIsAnsweredWithCode2AndClientRenewsSession() {
		server.setBalance(7);
		assertEquals(0, balance()[0]);
		server.clearSessions();
		int before = server.acts().size();
		Object[] got = balance();
		assertEquals(0, got[0]);
		assertEquals(7f, (Float) got[1], 0.001);
		// the saved public key is taken at once: no 1001 round this time
		List<Integer> acts = server.acts();
		assertEquals(Arrays.asList(2005, 2001, 2005), acts.subList(before, acts.size()));
	}

	@Test
	public void aServerThatKeepsAskingForItsKeyIsAnsweredAfterFiveRetries() {
		server.clearSessions();
		server.refusesKeys = true;
		int before = server.acts().size();
		assertEquals(1001, balance()[0]);
		List<Integer> acts = server.acts();
		assertEquals(Arrays.asList(2005, 2001, 2001, 2001, 2001, 2001, 2001), acts.subList(before, acts.size()));
	}

	@Test
	public void wrongSecretIdOrKeyReachesListenerAsServersCode() {
		server.clearSessions(); // credentials are only checked when a session is made
		DianJinPlatform.initialize(app, StubAdServer.SECRET_ID + 1, StubAdServer.APP_KEY);
		assertEquals(1002, balance()[0]);
		DianJinPlatform.initialize(app, StubAdServer.SECRET_ID, "wrong-key");
		assertEquals(1003, balance()[0]);
		// once the host has the right credentials the client gets a session again
		DianJinPlatform.initialize(app, StubAdServer.SECRET_ID, StubAdServer.APP_KEY);
		assertEquals(0, balance()[0]);
	}

	// ---- balance and consume ----

	@Test
	public void getBalanceHandsServersBalanceAsFloat() {
		server.setBalance(42.5f);
		Object[] got = balance();
		assertEquals(0, got[0]);
		assertEquals(42.5f, (Float) got[1], 0.001);
	}

	@Test
	public void consumeLowersBalanceAndShortBalanceGives6002() {
		server.setBalance(20);
		Object[] got = consume(5);
		assertEquals(0, got[0]);
		assertNotNull(got[1]);
		assertEquals(15f, server.balance(), 0.001);

		got = consume(100);
		assertEquals(DianJinPlatform.DIANJIN_ERROR_BALANCE_NO_ENOUGH, got[0]);
		assertNull(got[1]);
		assertEquals(15f, server.balance(), 0.001);
	}
}
