/*
 * Tests the LAN searches for gateways and cameras and the camera Wi-Fi wizard, with the devices
 * running in another JVM inside a network namespace. That namespace is joined to the test by a
 * veth pair, so broadcast searches cross a real interface. The class setup builds the namespace
 * with the ip tool, which needs the right to run ip netns, and sets whs.broadcast to the subnet's
 * broadcast. devices() starts a DeviceHost there and uses system properties to choose which search
 * answers it gives. Each test builds a new WHS whose shadowed Wi-Fi manager reports an address in
 * that subnet, and waits with await(), which moves the looper's clock forward while real time
 * passes. The devices process and WHS's static wizard flags outlive a test, so after() clears
 * them.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.p2p.device.CameraDevice;
import com.p2p.device.CameraWifi;
import com.p2p.device.DeviceHost;
import com.p2p.device.GatewayDevice;
import com.p2p.pppp_api.SearchDID;
import com.torriza.connect.R;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.P2PDev;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Issue 6: the LAN searches and the camera wizard. The devices answer from a network namespace of their own
 * (stubs/README.md, "LAN searches"): the app's Wi-Fi address is 10.231.7.1, whs.broadcast is 10.231.7.255.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
	/**
	 * The namespace name; dropNamespace also uses it to find the processes still inside.
	 */
	static final String NS = "whs-lan";
	static final String CAM = "HDCA-000001-ABCDE", CAM2 = "HDCA-000002-FGHIJ";
	/**
	 * Static because the static class setup and teardown stop it through stopDevices.
	 */
	static Process devices;
	ActivityController<WHS> activity;
	WHS whs;
	WebAppInterface page;
	ShadowWifiManager wifi;

	@BeforeClass
	public static void namespace() throws Exception {
		// Removes what an earlier, broken run may have left behind. It does not check exit codes,
		// since there may be nothing to remove.
		dropNamespace();
		ip(true, "netns", "add", NS);
		// A veth pair whose whs-lan1 end is moved into the namespace, where the device host will
		// listen.
		ip(true, "link", "add", "whs-lan0", "type", "veth", "peer", "name", "whs-lan1", "netns", NS);
		// brd + tells ip to work out the broadcast address from the prefix, so broadcasts on
		// whs-lan0 reach the namespace.
		ip(true, "addr", "add", "10.231.7.1/24", "brd", "+", "dev", "whs-lan0");
		ip(true, "link", "set", "whs-lan0", "up");
		ip(true, "-n", NS, "addr", "add", "10.231.7.2/24", "brd", "+", "dev", "whs-lan1");
		ip(true, "-n", NS, "link", "set", "whs-lan1", "up");
		ip(true, "-n", NS, "link", "set", "lo", "up");
		System.setProperty("whs.broadcast", "10.231.7.255");
	}

	@AfterClass
	public static void dropNamespace() throws Exception {
		stopDevices();
		// ip netns pids lists the processes in the namespace; the digits check skips the empty
		// strings that splitting leaves. They are killed so that none outlives the namespace.
		for (String pid : ip(false, "netns", "pids", NS).split("\\s+")) {
			if (pid.matches("\\d+")) {
				ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
			}
		}
		// check is false here, because the namespace or the link may already be gone.
		ip(false, "netns", "del", NS);
		ip(false, "link", "del", "whs-lan0");
	}

	static String ip(boolean check, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip"));
		cmd.addAll(Arrays.asList(args));
		// stderr goes into the same stream, and all output is read before waitFor, so the process
		// cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails only when check is true; the message shows the command and
		// everything it printed.
		assertTrue(cmd + ": " + out, p.waitFor() == 0 || !check);
		return out;
	}

	/** Starts the device host in the namespace, its LAN-search answers set by -Dlan.gateways / -Dlan.cameras. */
	static void devices(String... props) throws Exception {
		// Only one device host answers at a time: a new one replaces any running one.
		stopDevices();
		// Runs this JVM's own java binary and class path inside the namespace. The -D properties
		// come before the class name so they apply to the JVM, and "0" is passed to DeviceHost as
		// its argument.
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", NS,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(props));
		cmd.addAll(Arrays.asList(DeviceHost.class.getName(), "0"));
		devices = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Reading the first line waits until the host says it is listening, so no search starts
		// before it can answer.
		String line = new BufferedReader(new InputStreamReader(devices.getInputStream())).readLine();
		assertTrue(line, line != null && line.startsWith("device host on port"));
	}

	@After
	public void after() throws Exception {
		stopDevices();
		WHS.bInIPCamWizard = WHS.b_Wizard_running = WHS.b_Run_Wizard = false; // statics outlive the test's WHS
	}

	static void stopDevices() throws Exception {
		if (devices != null) {
			devices.destroy();
			devices.waitFor();
			devices = null;
		}
	}

	/**
	 * Network id 7 stands for the home network; the wizard tests later check that the phone
	 * returns to network 7.
	 */
	static WifiInfo wifiInfo(String ssid, int networkId) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setInetAddress(InetAddress.getByName("10.231.7.1"));
		return info;
	}

	@Before
	public void startWhs() throws Exception {
		wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
		wifi.setConnectionInfo(wifiInfo("Home", 7));
		activity = Robolectric.buildActivity(WHS.class).setup();
		whs = activity.get();
		page = (WebAppInterface) shadowOf((WebView) whs.getAppView().getEngine().getView()).getJavascriptInterface("native");
	}

	/** The networks the phone's next Wi-Fi scan finds. */
	void scan(String... ssids) {
		List<ScanResult> found = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// The last BSSID digit is the entry's position, so up to ten results get different
			// BSSIDs.
			found.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:0" + found.size(), "", -50, 2412));
		}
		wifi.setScanResults(found);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, its clock 5 times as fast as real time, until the condition holds (at most 8 s). */
	static void await(String what, BooleanSupplier condition) throws Exception {
		// The condition is tested before any idling, so a condition that already holds costs
		// nothing. 8 s of real time allows at most 400 rounds of 20 ms, and each round moves the
		// looper up to 100 ms, so the looper gets at most about 40 s.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle(100);
		}
	}

	void echo(String action, String arg) throws Exception {
		// Ignores the return value and the result; answers are read from the page calls and the
		// logs instead.
		whs.getAppView().getPluginManager().getPlugin("Echo").execute(action, new JSONArray().put(arg), new CallbackContext("1", whs.getAppView()));
	}

	String lastPageCall() {
		// Only the most recent page call is returned, so awaitPage succeeds only while the
		// expected call is the latest one.
		return shadowOf((WebView) whs.getAppView().getEngine().getView()).getLastLoadedUrl();
	}

	void awaitPage(String fn, String arg1, String arg2) throws Exception {
		// The arguments go between single quotes without escaping, so they must match exactly the
		// text the app produced.
		String call = "javascript:" + fn + "('" + arg1 + "', '" + arg2 + "');";
		await(call, () -> call.equals(lastPageCall()));
	}

	int searchReplies() {
		try {
			// Reads the private mSearchResult list by reflection; any reflection failure fails the
			// test.
			Field f = WHS.class.getDeclaredField("mSearchResult");
			f.setAccessible(true);
			return ((List<?>) f.get(whs)).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static long logCount(String msg) {
		// Counts messages with the WHS tag that equal "WHS> " + msg exactly.
		return ShadowLog.getLogsForTag(WHS.TAG).stream().filter(l -> l.msg.equals("WHS> " + msg)).count();
	}

	@Test
	public void searchGatewayOneTwoNoneAndStopped() throws Exception {
		// Each gateway is given as did,checksum,password, with gateways separated by ';'. This
		// password holds a double quote, so the expected page argument shows how it arrives
		// escaped.
		devices("-Dlan.gateways=GW-1,C1,P\"1");
		page.searchGateway();
		await("one reply", () -> searchReplies() == 1);
		// Moves the clock 10 s so the search's timed end runs and the page is told the result.
		idle(10000);
		awaitPage("native_gateway_info", "GatewayInfo", "{\"did\":\"GW-1\",\"checkSum\":\"C1\",\"password\":\"P\\\\\"1\"}");

		devices("-Dlan.gateways=GW-2,C2,P2;GW-3,C3,P3");
		page.searchGateway();
		await("two replies", () -> searchReplies() == 2);
		idle(10000);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(whs.getString(R.string.Select_one_gateway), shadowOf(choice).getTitle().toString());
		// With two replies the user must choose one. The DID's suffix gives the expected fields:
		// "GW-2" gives n = "2", checksum "C2" and password "P2".
		String chosen = shadowOf(choice).getItems()[1].toString();
		shadowOf(choice).clickOnItem(1);
		String n = chosen.substring(3);
		awaitPage("native_gateway_info", "GatewayInfo", "{\"did\":\"" + chosen + "\",\"checkSum\":\"C" + n + "\",\"password\":\"P" + n + "\"}");

		// The search is stopped at once. Both gateways' connections are still logged as accepted
		// (the count grows by 2), but the result list stays empty and the page keeps the previous
		// gateway.
		long accepted = logCount("get one gateway tcp connect");
		page.searchGateway();
		page.userTerminateSearchAction();
		await("replies to the stopped search", () -> logCount("get one gateway tcp connect") >= accepted + 2);
		idle(10000);
		assertEquals(0, searchReplies());
		awaitPage("native_gateway_info", "GatewayInfo", "{\"did\":\"" + chosen + "\",\"checkSum\":\"C" + n + "\",\"password\":\"P" + n + "\"}");

		stopDevices();
		page.searchGateway();
		idle(10000);
		// With no devices running, the search ends with the "none found" toast and a page call
		// whose fields are empty.
		assertEquals(whs.getString(R.string.gateway_search_null), ShadowToast.getTextOfLatestToast());
		awaitPage("native_gateway_info", "GatewayInfo", "{\"did\":\"\",\"checkSum\":\"\",\"password\":\"\"}");

		// the activity made anew, as on turning the phone, listens in place of the old one
		activity.destroy();
		// Builds a new WHS and rebinds page and wifi to it; the reply must reach the new activity.
		startWhs();
		devices("-Dlan.gateways=GW-1,C1,P1");
		page.searchGateway();
		await("one reply to the new activity", () -> searchReplies() == 1);
	}

	@Test
	public void searchCameraLanListsNewCamerasNoneAndWizardFlag() throws Exception {
		devices("-Dlan.cameras=" + CAM + "," + CAM2);
		P2PDev known = new P2PDev();
		known.dev_id1 = CAM;
		// A camera already in the static ms_devs list must be left out, so only CAM2 is reported.
		WHS.ms_devs.add(known);
		page.searchCameraLan();
		awaitPage("native_search_camera_lan_result", "CameraSearchLan", "[{\"did\":\"" + CAM2 + "\"}]");

		page.searchCameraLan();
		// When the wizard search follows the LAN search, the list goes to
		// native_search_camera_wizaer_lan_result instead.
		page.searchCameraWizard();
		awaitPage("native_search_camera_wizaer_lan_result", "CameraSearchLan", "[{\"did\":\"" + CAM2 + "\"}]");

		stopDevices();
		page.searchCameraLan();
		// An empty list and the "no camera" toast when no device answers.
		awaitPage("native_search_camera_lan_result", "CameraSearchLan", "[]");
		assertEquals(whs.getString(R.string.lan_cam_search_null), ShadowToast.getTextOfLatestToast());

		try (DatagramSocket running = new DatagramSocket(7200)) { // the port of a search still running
			int[] found = {0};
			// While the search port is taken, searchLAN finds nothing and leaves the count in
			// found[0] at 0.
			assertNull(SearchDID.searchLAN(found, 1)[0]);
			assertEquals(0, found[0]);
		}
	}

	@Test
	public void wizardJoinsCameraHotspotOpensLiveViewSetsWifiAndFinishes() throws Exception {
		// the gateway and the new camera itself, reached by PPPP through a device host in this JVM
		DeviceHost host = new DeviceHost(0).start();
		GatewayDevice gateway = GatewayDevice.on(host, "stubs/gateway.json");
		// The camera's Wi-Fi sees "Home" and "Neighbour"; the live view later offers these as the
		// networks the camera can join.
		CameraDevice cam = new CameraDevice("123456", "admin");
		cam.wifi = new CameraWifi("Home", "Neighbour");
		host.register(CAM, cam);
		System.setProperty("pppp.server", "127.0.0.1:" + host.port());
		// the logged-in gateway's items, which the camera's states are looked up in
		echo("connect_gateway", "{\"did\":\"" + gateway.did + "\",\"password\":\"" + gateway.password + "\"}");
		// String.valueOf turns a missing page call into "null", so the check does not throw before
		// anything has loaded.
		await("the gateway's login", () -> String.valueOf(lastPageCall()).contains("'AuthOK'"));
		echo("command", "{\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}");
		await("the gateway's items", () -> logCount("total items = 2") == 1);
		// The scan includes the camera's hotspot "HD-123456" for the wizard to join.
		scan("Neighbour", "HD-123456");
		page.i_WiFi_Wizard_run0();
		page.searchCameraWizard();
		// Runs the posted work so that WHS has started the wizard, whose intent is used on the
		// next line.
		idle(0);
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class, shadowOf(whs).getNextStartedActivity()).setup().get();
		TextView text = wizard.findViewById(R.id.text_view1);
		Button next = wizard.findViewById(R.id.image_btn);
		// -2 is the wizard's first-screen state, shown with Wizard_first_content1.
		assertEquals(-2, ActivityWizard.i_btn);
		assertEquals(whs.getString(R.string.Wizard_first_content1), text.getText().toString());

		next.performClick();
		idle(0);
		Pair<Integer, Boolean> joined = wifi.getLastEnabledNetwork();
		// WifiConfiguration keeps the SSID inside double quotes, hence the quotes in the expected
		// value.
		assertEquals("\"HD-123456\"", wifi.getWifiConfiguration(joined.first).SSID);
		// Acts as if the phone had joined the hotspot: same network id, a connected Wi-Fi network,
		// then 6 s for the wizard to notice.
		wifi.setConnectionInfo(wifiInfo("HD-123456", joined.first));
		shadowOf((ConnectivityManager) whs.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		idle(6000);
		assertEquals("Live View", next.getText().toString());

		// no camera answers the LAN search: the retry screen, whose first button searches again
		next.performClick();
		idle(500);
		// The retry screen shows image_btn2 and hides text_view3; the wait for that state is
		// needed because the LAN search finishes in the background.
		await("the retry screen", () -> wizard.findViewById(R.id.image_btn2).getVisibility() == View.VISIBLE
				&& wizard.findViewById(R.id.text_view3).getVisibility() == View.INVISIBLE);
		assertEquals(whs.getString(R.string.Wizard_first_content4), text.getText().toString());
		assertEquals(whs.getString(R.string.Wizard_image_btn_content3), next.getText().toString());
		// A host that answers with CAM and a new scan, so the retry's search succeeds and reaches
		// the Live View button again.
		devices("-Dlan.cameras=" + CAM);
		scan("Neighbour", "HD-123456");
		next.performClick();
		idle(6000);
		assertEquals("Live View", next.getText().toString());

		next.performClick();
		idle(500);
		await("live view", () -> wizard.isFinishing());
		Intent live = shadowOf(whs).getNextStartedActivity();
		assertEquals(ActivityLiveView.class.getName(), live.getComponent().getClassName());
		// The "index" extra must point at the same P2PDev object in ms_devs that the live view
		// keeps statically.
		int index = live.getIntExtra("index", -1);
		assertEquals(CAM, ActivityLiveView.wizard_curCamera.dev_id1);
		assertTrue(WHS.ms_devs.get(index) == ActivityLiveView.wizard_curCamera);

		// Kept so that await can tell when a new dialog, the camera's network list, has appeared.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActivityLiveView view = Robolectric.buildActivity(ActivityLiveView.class, live).setup().get();
		Monitor monitor = (Monitor) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		// mFrame is set once frames arrive; both conditions must hold before the network list is
		// read.
		await("frames and the camera's networks", () -> monitor.mFrame != null && ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog aps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Home", shadowOf(aps).getItems()[0].toString());
		shadowOf(aps).clickOnItem(0);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(password).getView()).setText("secret-home");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The flag shows the wizard is running its final stage once the camera has accepted the
		// network and password, which the device then reports.
		await("the camera taking the network", () -> WHS.b_Wizard_running);
		assertEquals("Home", cam.wifi.ssid);
		assertEquals("secret-home", cam.wifi.password);

		// Moves the clock 31 s so the wizard's timed final steps run.
		idle(31000);
		// the logged-in gateway's own page calls may follow it, so the log is read rather than the last call
		String finished = "callJSFunction(). func = native_search_camera_wizard_finish_result, param1 = CameraSearchLan, param2 = "
				+ "{\"cameraName\":\"\",\"cameraDID\":\"" + CAM + "\",\"cameraPassword\":\"123456\"}";
		await("the wizard's result on the page", () -> logCount(finished) > 0);
		assertEquals(1, logCount(finished));
		// The phone must end up back on home network 7 with enabled set to true.
		assertEquals(Pair.create(7, true), wifi.getLastEnabledNetwork());
		assertFalse(WHS.b_Wizard_running);
		// The latest dialog at this point is the Wait dialog; it must close by itself.
		Dialog waiting = ShadowDialog.getLatestDialog();
		await("the Wait dialog closing itself", () -> !waiting.isShowing());
		whs.fullExitApp();
		host.stop();
	}

	@Test
	public void wizardWithoutCameraHotspotOffersRetryAndLeaves() throws Exception {
		// No "HD-123456" in the scan, so the wizard finds no hotspot; close_run_wizard is what
		// starts it here.
		scan("Neighbour", "HD-12");
		page.close_run_wizard();
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class, shadowOf(whs).getNextStartedActivity()).setup().get();
		TextView text = wizard.findViewById(R.id.text_view1);
		assertEquals(whs.getString(R.string.Wizard_first_content2), text.getText().toString());
		// After 20 s without the hotspot, the retry text Wizard_first_content4 is shown.
		idle(20000);
		assertEquals(whs.getString(R.string.Wizard_first_content4), text.getText().toString());

		wizard.findViewById(R.id.image_btn2).performClick();
		assertTrue(wizard.isFinishing());
		// Asserts that right after leaving, close_run_wizard starts no new wizard, while the call
		// after it does.
		page.close_run_wizard();
		assertNull(shadowOf(whs).getNextStartedActivity());

		page.close_run_wizard();
		ActivityWizard again = Robolectric.buildActivity(ActivityWizard.class, shadowOf(whs).getNextStartedActivity()).setup().get();
		// i_WiFi_Wizard_run_close must finish the open wizard within 3.5 s.
		page.i_WiFi_Wizard_run_close();
		idle(3500);
		assertTrue(again.isFinishing());
	}

	int scanReceivers() {
		// Counts the receivers registered for SCAN_RESULTS_AVAILABLE_ACTION, that is, the wizard's
		// scan listener.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size();
	}

	@Test
	public void wizardLeftWhileJoiningHotspotStopsAndDestroyedWhileScanningReleases() throws Exception {
		scan("Neighbour");
		page.close_run_wizard();
		ActivityController<ActivityWizard> started = Robolectric.buildActivity(ActivityWizard.class, shadowOf(whs).getNextStartedActivity()).setup();
		ActivityWizard wizard = started.get();
		idle(6000); // three more scans, still one receiver
		assertEquals(1, scanReceivers());
		scan("HD-123456");
		// Runs one task at a time so the test stops exactly when the wizard asks to join the
		// hotspot, instead of idling past it.
		while (wifi.getLastEnabledNetwork() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Back while the phone joins the hotspot, the phone then on its own network: the first screen stays, the phone too
		wizard.finish();
		// The phone reports the home network again; 120 s later the last enabled network must
		// still be 7, so the finished wizard did not join the hotspot again.
		wifi.setConnectionInfo(wifiInfo("Home", 7));
		whs.getSystemService(WifiManager.class).enableNetwork(7, true);
		idle(120000);
		assertEquals(Pair.create(7, true), wifi.getLastEnabledNetwork());
		assertEquals(whs.getString(R.string.Wizard_first_content1), ((TextView) wizard.findViewById(R.id.text_view1)).getText().toString());

		// destroyed while it scans again (e.g. turned): Activity.onDestroy runs, telling the application, and no receiver stays
		List<String> told = new ArrayList<String>();
		// A proxy that records the name of every lifecycle callback; returning null is fine
		// because every method of this interface returns void.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (p, m, args) -> {
					told.add(m.getName());
					return null;
				}));
		// Starts a new scan, so the wizard is destroyed while its scan receiver is registered.
		wizard.findViewById(R.id.image_btn).performClick();
		started.pause().stop().destroy();
		assertTrue(told.contains("onActivityDestroyed"));
		assertEquals(0, scanReceivers());
	}

	@Test
	public void wizardSearchResultReachesPage() throws Exception {
		// Request code 10 with the "saerch_result" extra, spelled as the app reads it. Only the
		// did reaches the page; ipaddr is dropped.
		whs.doActivityResult(10, WHS.RESULT_OK, new Intent().putExtra("saerch_result", "[{\"did\":\"" + CAM + "\",\"ipaddr\":\"10.231.7.2\"}]"));
		awaitPage("native_search_camera_wizard_result", "CameraSearchWizard", "[{\"did\":\"" + CAM + "\"}]");

		whs.doActivityResult(10, WHS.RESULT_OK, new Intent().putExtra("saerch_result", "[]"));
		awaitPage("native_search_camera_wizard_result", "CameraSearchWizard", "[]");
		assertEquals(whs.getString(R.string.wizard_cam_search_null), ShadowToast.getTextOfLatestToast());
	}
}
