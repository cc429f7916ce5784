/*
 * Builds a local camera world for each test. A DeviceHost on a free port holds cameras A, B and C,
 * a GatewayDevice sits over it, and the "pppp.server" property points there. Then a WHS activity
 * logs in and loads the tree. Tests act through the Echo plugin (echo) and the page's "native"
 * JavaScript interface (nat), and read what the app told the page from js. Every wait goes through
 * pump, which runs main-looper tasks one at a time and records each newly loaded javascript: URL,
 * so state checks see all page calls made so far and not just the last.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvirex.plugin.Echo;
import com.p2p.device.CameraDevice;
import com.p2p.device.DeviceHost;
import com.p2p.device.GatewayDevice;
import com.torriza.connect.R;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.P2PDev;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The IP cameras (issue 4) against camera stand-ins: the gateway stand-in's device tree lists
 * cameras A and B ("AH", queried on channels 0-3), C with a wrong password and D, whose DID no device has.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * D is put in the tree but has no registered device.
	 */
	static final String A = "JSWC-000001-CAMAA", B = "AHCM-000002-CAMBB", C = "JSWC-000003-CAMCC", D = "JSWC-000004-NONE";
	/**
	 * Whole seconds, one hour back, so fields given in seconds round-trip exactly: 1000000123456
	 * ms becomes 1000000123000 and then 999996523000.
	 */
	final long t0 = System.currentTimeMillis() / 1000 * 1000 - 3600000;
	/**
	 * Page calls in order; a call equal to the one just before it is kept once.
	 */
	final List<String> js = new ArrayList<String>();
	DeviceHost host;
	GatewayDevice gateway;
	CameraDevice camA, camB, camC;
	WHS whs;
	ShadowWebView web;
	WebAppInterface nat;

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost(0).start();
		// Six events for A, one a minute from t0, and one for B half an hour after t0; the event
		// list test counts these seven.
		camA = new CameraDevice("pwA", "adminA", t0, t0 + 60000, t0 + 120000, t0 + 180000, t0 + 240000, t0 + 300000);
		camB = new CameraDevice("pwB", "adminB", t0 + 1800000);
		// C's password in the first tree is "pwC-old", so C fails until a tree gives "pwC".
		camC = new CameraDevice("pwC", "adminC");
		host.register(A, camA);
		host.register(B, camB);
		host.register(C, camC);
		gateway = GatewayDevice.on(host, "stubs/gateway.json");
		// Set before the activity is built, so the app's connections go to the local host.
		System.setProperty("pppp.server", "127.0.0.1:" + host.port());
		whs = Robolectric.buildActivity(WHS.class).setup().get();
		web = shadowOf((WebView) whs.getAppView().getEngine().getView());
		nat = (WebAppInterface) web.getJavascriptInterface("native");
		login();
		tree("pwC-old");
		// Every test starts with A and B already connected.
		pump(() -> state(A, R.string.info_connected) && state(B, R.string.info_connected));
	}

	@After
	public void tearDown() throws Exception {
		// The app is shut down before the host it is connected to.
		whs.fullExitApp();
		host.stop();
	}

	/** Job 1: cameras of the tree connect, the page follows their states; password change, status page, conncamera. */
	@Test
	public void treeConnectsCamerasAndPageFollowsTheirStates() throws Exception {
		// C reports a wrong password and D a wrong DID, while A's earlier connecting state is
		// still in js.
		pump(() -> state(C, R.string.info_connect_wrong_pwd) && state(D, R.string.info_connect_wrong_did));
		assertTrue(state(A, R.string.info_connecting));
		// With the right password in a new tree, C connects.
		tree("pwC");
		pump(() -> state(C, R.string.info_connected));

		P2PDev a = WHS.getP2PDevFromDid(A);
		// On the status page a dropped camera reconnects, which shows as one more connected state
		// than before the drop.
		nat.enterStatusPage();
		int connects = count(A, R.string.info_connected);
		camA.dropSessions();
		pump(() -> count(A, R.string.info_connected) > connects && a.isConnected());
		// Off the status page a drop is not repaired: settle waits out any late task before the
		// check that A stays down.
		nat.leaveStatusPage();
		camA.dropSessions();
		pump(() -> !a.isConnected() && camA.sessions.isEmpty());
		settle();
		assertFalse(a.isConnected());
		// conncamera reconnects on request; a return of 0 from isVelvaLiaCanView marks A as ready.
		echo("conncamera", "{\"did\":\"" + A + "\"}");
		pump(() -> a.isVelvaLiaCanView() == 0);
		assertTrue(nat.IsCameraExist(A));
		assertFalse(nat.IsCameraExist("JSWC-000009-NOPE"));
	}

	/** Job 2: opencamera shows the camera's frames in ActivityLiveView; quitting stops the stream. */
	@Test
	public void openCameraShowsFramesUntilClosed() throws Exception {
		echo("opencamera", "{\"did\":\"" + A + "\",\"password\":\"pwA\"}");
		pump(() -> shadowOf(whs).peekNextStartedActivity() != null);
		// The intent WHS started is turned into an activity by hand; the Monitor is the content
		// view's first child.
		ActivityController<ActivityLiveView> live = Robolectric.buildActivity(ActivityLiveView.class, shadowOf(whs).getNextStartedActivity()).setup();
		Monitor monitor = (Monitor) ((ViewGroup) live.get().findViewById(android.R.id.content)).getChildAt(0);
		pump(() -> monitor.mFrame != null);
		// 64 is the width of A's frames; playbackMs of 0 means a live stream, not playback.
		assertEquals(64, monitor.mFrame.getWidth());
		assertEquals(0, camA.playbackMs);
		ActivityLiveView.quit();
		assertTrue(live.get().isFinishing());
		// destroy runs the activity's teardown, after which A's stream list empties.
		live.destroy();
		pump(() -> camA.streams.isEmpty());
	}

	/** Job 3: opencamerarecord plays back a listed event or opens its stored file; cameraEventList plays back. */
	@Test
	public void cameraRecordsPlayBack() throws Exception {
		// The event list is loaded first, because once it is released an opencamerarecord starts
		// nothing.
		fetchEvents();
		// A non-zero t asks for playback: LiveViewType 2, with PlaybackTime in ms.
		echo("opencamerarecord", "{\"id\":\"0\",\"did\":\"" + A + "\",\"utctime\":\"" + t0 + "\",\"t\":\"" + t0 / 1000 + "\"}");
		Intent in = nextStarted();
		assertEquals(2, in.getIntExtra("LiveViewType", 0));
		assertEquals(t0, in.getLongExtra("PlaybackTime", 0));
		ActivityController<ActivityLiveView> live = Robolectric.buildActivity(ActivityLiveView.class, in).setup();
		Monitor monitor = (Monitor) ((ViewGroup) live.get().findViewById(android.R.id.content)).getChildAt(0);
		pump(() -> camA.playbackMs == t0 && monitor.mFrame != null);
		live.destroy();

		// t is in seconds, so 60 s after t0 becomes PlaybackTime t0 + 60000, and id "0" becomes
		// index 0.
		echo("cameraEventList", "{\"t\":\"" + (t0 + 60000) / 1000 + "\",\"id\":\"0\"}");
		in = nextStarted();
		assertEquals(t0 + 60000, in.getLongExtra("PlaybackTime", 0));
		assertEquals(0, in.getIntExtra("index", -1));

		// With a file stored for that utctime and a t of "0", the record opens as an ACTION_VIEW
		// of the file instead of playback.
		File file = new File(Environment.getExternalStorageDirectory(), "record/" + WHS.getVideoFileName(t0 + 5000));
		file.getParentFile().mkdirs();
		file.createNewFile();
		echo("opencamerarecord", "{\"id\":\"0\",\"did\":\"" + A + "\",\"utctime\":\"" + (t0 + 5000) + "\",\"t\":\"0\"}");
		in = nextStarted();
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals(file.getAbsolutePath(), in.getData().getPath());

		whs.disconnAllIPCams(); // camera item 0 of the tree, without its P2PDev
		echo("cameraEventList", "{\"t\":\"" + (t0 + 60000) / 1000 + "\",\"id\":\"0\"}");
		settle();
		assertNull(shadowOf(whs).getNextStartedActivity());
	}

	/** Job 4: getAllCamEventlist joins every camera's pages for the page; its refusals; leaving the page clears it. */
	@Test
	public void allCameraEventsReachThePage() throws Exception {
		JSONArray events = fetchEvents();
		// Six events from A and one from B.
		assertEquals(7, events.length());
		JSONObject first = events.getJSONObject(0);
		assertEquals(t0, first.getJSONObject("source").getLong("utctime"));
		// utctime stays in ms inside source, while t holds seconds.
		assertEquals(t0 / 1000, first.getLong("t"));
		// B's event at t0 + 30 min is later than all of A's, which end at t0 + 5 min, so it comes
		// last.
		assertEquals(B, events.getJSONObject(6).getJSONObject("source").getString("did"));

		nat.releaseSourceAfterLeaveEventPage();
		echo("opencamerarecord", "{\"id\":\"0\",\"did\":\"" + A + "\",\"utctime\":\"" + t0 + "\",\"t\":\"0\"}");
		settle();
		assertNull(shadowOf(whs).getNextStartedActivity());
		// A start time of "0" is refused with this text, spelled as the app returns it.
		assertEquals("paramter error", nat.getAllCamEventlist("0", "" + t0));
		whs.disconnAllIPCams();
		assertEquals("no cameras", nat.getAllCamEventlist("" + t0, "" + t0));
	}

	/** Job 5: deletecameraevent removes each event at its camera; a batch sent while one runs is refused, an empty one ends at once. */
	@Test
	public void deletedEventsLeaveTheCamera() throws Exception {
		String first = "{\"event_del\":[" + event(t0) + "," + event(t0 + 60000) + "]}";
		String second = "{\"event_del\":[" + event(t0 + 120000) + "]}";
		// The empty batch ends at once, so the first batch is accepted; the second, sent while the
		// first runs, is refused.
		echo("deletecameraevent", "{\"event_del\":[]}");
		echo("deletecameraevent", first);
		echo("deletecameraevent", second);
		// Two of A's six events go; settle shows that the refused batch did not run later.
		pump(() -> camA.events.size() == 4);
		settle();
		assertTrue(camA.events.contains(t0 + 120000));
		// Once the first batch is done, the same batch is accepted.
		echo("deletecameraevent", second);
		pump(() -> camA.events.size() == 3);
	}

	/** Job 6: the admin password dialog opens the advanced settings, which change the security code. */
	@Test
	public void advancedSettingsChangeTheSecurityCode() throws Exception {
		AlertDialog dlg = adminDialog(A);
		// A wrong password only shows a toast; the same dialog takes the next try.
		enterAdminPassword(dlg, "wrong");
		pump(() -> toast(R.string.toast_wrong_admin_passwd));
		enterAdminPassword(dlg, "adminA");
		pump(() -> shadowOf(whs).peekNextStartedActivityForResult() != null);
		IntentForResult r = shadowOf(whs).getNextStartedActivityForResult();
		// 11 is the request code the advanced settings are started with.
		assertEquals(11, r.requestCode);
		ActivitySettingAdvanced adv = Robolectric.buildActivity(ActivitySettingAdvanced.class, r.intent).setup().get();
		// The children in order: security code field, its button, admin password field, its
		// button.
		LinearLayout layout = (LinearLayout) ((ViewGroup) adv.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText("code2");
		layout.getChildAt(1).performClick();
		pump(() -> sent("native_ipc_security_code", "code2") && sent("update_ipc_password", "code2"));
		assertEquals("code2", camA.viewPwd);
		// The app's own P2PDev for A takes the new code too.
		assertEquals("code2", WHS.getP2PDevFromDid(A).view_pwd);
		((EditText) layout.getChildAt(2)).setText("admin2");
		layout.getChildAt(3).performClick();
		pump(() -> toast(R.string.password_ok));
		assertEquals("admin2", camA.adminPwd);
	}

	/** Job 6's refusals: a camera whose advanced settings another user holds; Cancel closes the dialog. */
	@Test
	public void advancedSettingsHeldByAnotherUserAreRefused() throws Exception {
		// A second P2PDev connects to B on its own and sends IO control 47 with the admin password
		// zero-filled to 40 bytes; reply 48 means it now holds B's advanced settings.
		P2PDev other = new P2PDev();
		other.dev_id1 = B;
		other.view_pwd = "pwB";
		final int[] reply = { 0 };
		other.regRecvIOCtrlListener((code, dev, data) -> reply[0] = code);
		other.startConn(0);
		pump(() -> other.isVelvaLiaCanView() == 0);
		other.sendIOCtrl_outer(47, Arrays.copyOf("adminB".getBytes(), 40), 40);
		pump(() -> reply[0] == 48);

		AlertDialog dlg = adminDialog(B);
		enterAdminPassword(dlg, "adminB");
		pump(() -> toast(R.string.adv_lock_by_others));
		dlg.findViewById(R.id.btnCancel).performClick();
		assertFalse(dlg.isShowing());
		// Releases B for the other tests.
		other.stopConn(false);
	}

	/** Job 7: reconnAllDevices0 reconnects every camera and takes a picture; logout and exit disconnect them. */
	@Test
	public void camerasReconnectAndDisconnectWithTheApp() throws Exception {
		P2PDev a = WHS.getP2PDevFromDid(A), b = WHS.getP2PDevFromDid(B);
		// Both cameras are stopped so reconnAllDevices0 has work to do.
		a.stopConn(false);
		b.stopConn(false);
		WHS.reconnAllDevices0();
		pump(() -> a.isVelvaLiaCanView() == 0 && b.isVelvaLiaCanView() == 0);
		// A Monitor on A shows that frames still arrive through the repeated reconnects.
		Monitor monitor = new Monitor(whs, null);
		a.regAVListener(monitor);
		List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
		// Uncaught exceptions from any thread are collected while the reconnects overlap; the old
		// handler is put back before the assert so a failure cannot leave it installed.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		for (int i = 0; i < 10; i++) { // as DlgWait0 does at the end of its countdown
			WHS.reconnAllDevices0();
		}
		// The streams opened for the picture end on their own.
		pump(() -> monitor.mFrame != null && camA.streams.isEmpty() && camB.streams.isEmpty());
		settle();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertTrue(died.toString(), died.isEmpty());

		echo("logout", "{\"did\":\"" + gateway.did + "\"}");
		pump(() -> camA.sessions.isEmpty() && camB.sessions.isEmpty());
		// Logout empties the app's device table.
		assertTrue(WHS.ms_devs.isEmpty());
		login();
		tree("pwC");
		// After a new login with the right password, C ends with exactly one session.
		pump(() -> camC.sessions.size() == 1 && WHS.getP2PDevFromDid(C).isConnected() && WHS.getP2PDevFromDid(B).isConnected());
		echo("exit", "{}");
		pump(() -> camA.sessions.isEmpty() && camB.sessions.isEmpty() && camC.sessions.isEmpty());
	}

	/** Unknown cameras: opencamera and conncamera refuse a DID no camera has. */
	@Test
	public void unknownCameraIsRefused() throws Exception {
		echo("opencamera", "{\"did\":\"JSWC-000009-NOPE\",\"password\":\"x\"}");
		settle();
		assertNull(shadowOf(whs).getNextStartedActivity());
		echo("conncamera", "{\"did\":\"JSWC-000009-NOPE\"}");
		pump(() -> toast(R.string.camera_did_invalid));
	}

	/**
	 * js is cleared so sent sees only this login's calls.
	 */
	private void login() throws Exception {
		js.clear();
		echo("connect_gateway", "{\"did\":\"" + gateway.did + "\",\"password\":\"" + gateway.password + "\"}");
		pump(() -> sent("native_p2p_connect_result", "AuthOK"));
	}

	// the gateway's device tree, fetched by the page's devicejsontree command
	private void tree(String pwC) throws Exception {
		// Items are keyed "0" to "3" and share model and seat; only C's password varies.
		JSONObject items = new JSONObject();
		String[][] cams = { { A, "pwA" }, { B, "pwB" }, { C, pwC }, { D, "pwD" } };
		for (int i = 0; i < cams.length; i++) {
			items.put("" + i, new JSONObject().put("id", "" + i).put("name", "cam" + i).put("fullmodelno", "JSW-Camera-0001")
					.put("did", cams[i][0]).put("password", cams[i][1]).put("seat", "hall"));
		}
		gateway.tree(new JSONObject().put("gateway", new JSONObject().put("gateway_app_version", "1.0").put("did", gateway.did)).put("item", items));
		echo("command", "{\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}");
	}

	private JSONArray fetchEvents() throws Exception {
		// The call answers "waiting" at once; the list arrives later as a native_ipc_eventlist
		// page call.
		assertEquals("waiting", nat.getAllCamEventlist("" + (t0 - 1000), "" + (t0 + 3600000)));
		pump(() -> sent("native_ipc_eventlist", ""));
		String call = js.get(js.size() - 1);
		// The array text starts 4 characters after the first "', '" and stops 3 characters before
		// the end of the call.
		return new JSONArray(call.substring(call.indexOf("', '") + 4, call.length() - 3));
	}

	private String event(long t) {
		return "{\"utctime\":" + t + ",\"id\":\"0\",\"did\":\"" + A + "\"}";
	}

	private AlertDialog adminDialog(String did) throws Exception {
		echo("enter_advanced_setting", "{\"did\":\"" + did + "\"}");
		pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtAdminPassword) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void enterAdminPassword(AlertDialog dlg, String pwd) {
		((EditText) dlg.findViewById(R.id.edtAdminPassword)).setText(pwd);
		dlg.findViewById(R.id.btnOK).performClick();
	}

	private Intent nextStarted() throws InterruptedException {
		pump(() -> shadowOf(whs).peekNextStartedActivity() != null);
		return shadowOf(whs).getNextStartedActivity();
	}

	private void echo(String action, String arg) throws Exception {
		Echo echo = (Echo) whs.getAppView().getPluginManager().getPlugin("Echo");
		// execute must return true, meaning Echo took the action.
		assertTrue(echo.execute(action, new JSONArray().put(arg), new CallbackContext("cb", whs.getAppView())));
	}

	private boolean toast(int res) {
		return whs.getString(res).equals(ShadowToast.getTextOfLatestToast());
	}

	private boolean sent(String fn, String part) {
		for (String call : js) {
			if (call.startsWith("javascript:" + fn + "(") && call.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private int count(String did, int state) {
		int n = 0;
		for (String call : js) {
			// Counts calls with the fragment did","state":"text", where text is the string res
			// reads in the app.
			n += call.contains(did + "\",\"state\":\"" + whs.getString(state) + "\"") ? 1 : 0;
		}
		return n;
	}

	private boolean state(String did, int state) {
		return count(did, state) > 0;
	}

	/** Runs the main looper's tasks one by one, keeping each page call, until done (at most 10 s). */
	private void pump(BooleanSupplier done) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// With nothing scheduled, it sleeps 5 ms so background threads can post work.
			if (main.getNextScheduledTaskTime().isZero()) {
				Thread.sleep(5);
				continue;
			}
			main.runOneTask();
			// Only the last loaded URL is visible, which is why it is read after every single
			// task.
			String url = web.getLastLoadedUrl();
			if (url != null && (js.isEmpty() || !url.equals(js.get(js.size() - 1)))) {
				js.add(url);
			}
		}
	}

	/** Pumps until nothing happened for 300 ms. */
	private void settle() throws InterruptedException {
		// Every pending task moves the quiet deadline 300 ms ahead.
		final long[] quiet = { System.currentTimeMillis() + 300 };
		pump(() -> {
			if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
				quiet[0] = System.currentTimeMillis() + 300;
			}
			return System.currentTimeMillis() > quiet[0];
		});
	}
}
