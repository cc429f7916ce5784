/*
 * Checks the push-server registration of the saved gateways and the notification that a pushed
 * message raises, under Robolectric. The whs.push.server property points the app at a local server
 * before the code under test runs, and it is cleared in finally so later tests don't inherit it.
 * Each assertRegistered call consumes exactly one recorded registration, so the polls must match
 * the app's syncs one for one and in order.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torriza.connect.MyGcmListenerService;
import com.torriza.connect.R;
import com.torriza.connect.ServerUtilities;
import com.torriza.stub.PushServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push server registration of the saved gateways, and a pushed message shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static void assertRegistered(PushServer push, String dids, String names) throws InterruptedException {
		// Waits up to ten seconds for the next registration the stub server recorded, so a missing
		// sync fails the test instead of hanging it.
		Map<String, String> reg = push.registrations.poll(10, TimeUnit.SECONDS);
		// The token is expected to be empty, because a missing key would read as "null" and fail.
		// For example, dids "ABC-1" and names "Home" expect "ABC-1|Home|com.torriza.connect|gcm|".
		assertEquals(dids + "|" + names + "|com.torriza.connect|gcm|", reg.get("did") + "|" + reg.get("alias") + "|" + reg.get("appid") + "|" + reg.get("pst") + "|" + reg.get("token"));
	}

	@Test
	public void gatewayListIsKeptAndRegisteredWithPushServer() throws Exception {
		PushServer push = new PushServer(new InetSocketAddress("127.0.0.1", 0));
		System.setProperty("whs.push.server", "http://127.0.0.1:" + push.port());
		try {
			WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
			WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) whs.getAppView().getEngine().getView()).getJavascriptInterface("native");
			assertEquals("[{\"name\":\"Home\",\"did\":\"abc-1\",\"password\":\"p1\"}]", bridge.addGateway("Home", "abc-1", "p1"));
			assertRegistered(push, "ABC-1", "Home");
			bridge.addGateway("My Office", "def-2", "p2");
			// Stored dids keep their case, but registration upper-cases them and sends all saved
			// gateways at once, comma-joined in list order.
			assertRegistered(push, "ABC-1,DEF-2", "Home,My Office");
			String modified = "[{\"name\":\"Home\",\"did\":\"abc-1\",\"password\":\"p1\"},{\"name\":\"Shop\",\"did\":\"ghi-3\",\"password\":\"p3\"}]";
			assertEquals(modified, bridge.modifyGateway("def-2", "Shop", "ghi-3", "p3"));
			assertEquals(modified, bridge.removeGateway("zzz-9"));
			// Only one registration is taken for the modify and the unknown-did remove together.
			// If both had sent one, the next poll would get a stale ABC-1,GHI-3 entry instead of
			// GHI-3.
			assertRegistered(push, "ABC-1,GHI-3", "Home,Shop");
			assertEquals("[{\"name\":\"Shop\",\"did\":\"ghi-3\",\"password\":\"p3\"}]", bridge.removeGateway("abc-1"));
			assertRegistered(push, "GHI-3", "Shop");
			assertEquals("[{\"name\":\"Shop\",\"did\":\"ghi-3\",\"password\":\"p3\"}]", bridge.getGatewayList());
			// Reading the list also sends a registration.
			assertRegistered(push, "GHI-3", "Shop");
			// The returned JSON is the same string kept in the WHS preferences under gateway_list.
			assertEquals(bridge.getGatewayList(), whs.getSharedPreferences("WHS", Context.MODE_PRIVATE).getString("gateway_list", null));
		} finally {
			System.clearProperty("whs.push.server");
			push.stop();
		}
	}

	@Test
	public void registrationClosesItsConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			System.setProperty("whs.push.server", "http://127.0.0.1:" + server.getLocalPort());
			// accept runs only after registerAllDevice returns, so this test can pass only if the
			// request is sent off the calling thread.
			ServerUtilities.getInstance().registerAllDevice("ABC-1", "Home");
			Socket s = server.accept();
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// Reads the request headers up to the blank line that ends them. A null from an early
			// close fails with NullPointerException.
			while (!in.readLine().isEmpty()) {
			}
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes("UTF-8"));
			// -1 means the client closed its side after the reply. The 10 s socket timeout turns a
			// connection kept open into an exception.
			assertEquals(-1, in.read());
		} finally {
			System.clearProperty("whs.push.server");
		}
	}

	@Test
	public void pushedMessageShowsNotificationThatOpensSplash() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Bundle data = new Bundle();
		data.putString("msg", "Door 1 opened");
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("1234", data);

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		assertEquals(R.layout.view_custom, n.contentView.getLayoutId());
		View view = n.contentView.apply(app, null);
		assertEquals(app.getString(R.string.app_name), ((TextView) view.findViewById(R.id.tv_custom_title)).getText().toString());
		assertEquals("Door 1 opened", ((TextView) view.findViewById(R.id.tv_custom_content)).getText().toString());
		// The time text looks like 2024/01/15   10:30, with three spaces between the date and the
		// time.
		assertTrue(((TextView) view.findViewById(R.id.tv_custom_time)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d   \\d\\d:\\d\\d"));
		n.contentIntent.send();
		assertEquals(ActivitySplash.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
