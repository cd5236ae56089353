package com.nd.dianjin;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import adserver.StubAdServer;
import com.nd.dianjin.other.BusinessProcess;
import com.nd.dianjin.webservice.WebServiceListener;
import example.HostSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void balance() {
		StubAdServer server = StubAdServer.start();
		server.setBalance(42);
		BusinessProcess.serverUrl = server.url();
		Application app = RuntimeEnvironment.getApplication();
		HostSystem host = new HostSystem(app);
		DianJinPlatform.initialize(app, StubAdServer.SECRET_ID, StubAdServer.APP_KEY);
		final Object[] got = new Object[2];
		DianJinPlatform.getBalance(app, new WebServiceListener<Float>() {
			public void onResponse(int code, Float b) { got[0] = code; got[1] = b; }
		});
		assertTrue(host.runUntil(() -> got[0] != null));
		assertEquals(0, got[0]);
		assertEquals(42f, (Float) got[1], 0.001);
		server.stop();
	}
}
