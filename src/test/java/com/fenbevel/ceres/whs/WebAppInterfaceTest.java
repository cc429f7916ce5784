/*
 * Drives WebAppInterface, the object WHS exposes to its page as "native", checking both its direct
 * return values and the javascript: URLs it loads back into the WebView. A fresh WHS is built
 * before each test. The helpers advance the main looper's clock, so dialog timers and posted work
 * run only when a test calls idle. page() is how every test reads the last call sent to the page,
 * and comparing it with the value from before an action shows that nothing was sent.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torriza.connect.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.GregorianCalendar;

/** The page's own native calls on a started WHS: what the page gets back or through javascript: calls. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
	WHS whs;
	WebAppInterface na;
	ShadowWebView web;

	@Before
	public void start() {
		whs = Robolectric.buildActivity(WHS.class).setup().get();
		WebView view = (WebView) whs.getAppView().getEngine().getView();
		web = shadowOf(view);
		na = (WebAppInterface) web.getJavascriptInterface("native");
	}

	static void idle(long ms) {
		// Runs every main-looper task due within ms of fake time; idle(0) runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String page() {
		// Runs posted work first, so a reply queued on the main thread is seen.
		idle(0);
		return web.getLastLoadedUrl();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle(0);
	}

	static String text(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void settingsKeptOnThePhone() {
		// Simple mode reads "empty" until it is set; "yes" stores the given did and "no" clears it
		// again.
		assertEquals("empty", na.getSimpleMode());
		assertEquals("success", na.setSimpleMode("yes", "DID-1"));
		assertEquals("DID-1", na.getSimpleMode());
		assertEquals("success", na.setSimpleMode("no", "DID-1"));
		assertEquals("empty", na.getSimpleMode());
		assertEquals("false", na.getAdvanceMode());
		assertEquals("en", na.getLanguage());
		assertEquals("ALC", na.getCustomerID());
		assertFalse(na.getDeviceTypeIsTablet());
		assertEquals("1.0.0", na.getApkVersion());
	}

	/** Clicks a picker button of the filter dialog, sets the picker and confirms it. */
	void pick(AlertDialog filter, int button, int a, int b, int c) {
		((Button) filter.findViewById(button)).performClick();
		AlertDialog p = (AlertDialog) ShadowDialog.getLatestDialog();
		if (p instanceof DatePickerDialog) ((DatePickerDialog) p).updateDate(a, b, c);
		else ((TimePickerDialog) p).updateTime(a, b);
		press(p, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void searchFilterSendsPickedRangeOnOkAndNothingOnCancel() throws Exception {
		// The call answers "waiting" at once, and the dialog appears only after the looper runs.
		assertEquals("waiting", na.showSearchFilter());
		idle(0);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long start = f.parse(((Button) filter.findViewById(R.id.btn_event_startdate)).getText() + " "
				+ ((Button) filter.findViewById(R.id.btn_event_starttime)).getText()).getTime();
		long end = f.parse(((Button) filter.findViewById(R.id.btn_event_enddate)).getText() + " "
				+ ((Button) filter.findViewById(R.id.btn_event_endtime)).getText()).getTime();
		// The preset range is one hour: 3600000 ms between start and end.
		assertEquals(3600000, end - start);

		// Months are zero-based, so 0 is January (shown as 2024-01-15) and the 1 on the later pick
		// is February.
		pick(filter, R.id.btn_event_startdate, 2024, 0, 15);
		pick(filter, R.id.btn_event_starttime, 10, 30, 0);
		pick(filter, R.id.btn_event_enddate, 2024, 1, 2);
		pick(filter, R.id.btn_event_endtime, 23, 5, 0);
		assertEquals("2024-01-15", ((Button) filter.findViewById(R.id.btn_event_startdate)).getText().toString());
		assertEquals("23:05", ((Button) filter.findViewById(R.id.btn_event_endtime)).getText().toString());
		press(filter, DialogInterface.BUTTON_POSITIVE);
		String url = page();
		assertTrue(url, url.startsWith("javascript:native_seach_time_filter('respSearchFilter', '{"));
		// The range JSON sits between the first '{' and the last '}' of the URL.
		JSONObject range = new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
		// Values are compared in whole minutes in the default time zone, so the seconds and
		// milliseconds of the app's values don't matter.
		assertEquals(new GregorianCalendar(2024, 0, 15, 10, 30).getTimeInMillis() / 60000, range.getLong("start") / 60000);
		assertEquals(new GregorianCalendar(2024, 1, 2, 23, 5).getTimeInMillis() / 60000, range.getLong("end") / 60000);

		na.showSearchFilter();
		idle(0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Cancel sends nothing, so the last URL is still the reply to OK.
		assertEquals(url, page());
	}

	@Test
	public void alertsRunTheirButtonsFunctions() {
		String before = page();
		// The function named second, del, belongs to the negative button, whose label is the sixth
		// argument. The fourth, fifth and seventh arguments give the positive button's function,
		// arguments and label.
		na.showAlertView("Delete?", "del", "'a', 1", null, "x", "Yes", "No", false);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete?", text(d));
		assertEquals("Yes", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE); // "No" with a null function: nothing sent
		assertFalse(d.isShowing());
		assertEquals(before, page());

		// With null labels the positive button reads Cancel. Each button sends its function with
		// its arguments exactly as written, for example keep(2).
		na.showAlertView("Delete?", "del", "'a', 1", "keep", "2", null, null, true);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:keep(2);", page());
		na.showAlertView("Delete?", "del", "'a', 1", "keep", "2", null, null, true);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:del('a', 1);", page());

		na.showAlertViewOK("Done", "ok", "3");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Done", text(d));
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:ok(3);", page());

		assertEquals("ok", na.delete_all_event_file("Delete all?"));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all?", text(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// Confirming the delete-all alert closes it without sending a call to the page.
		assertEquals("javascript:ok(3);", page());
	}

	@Test
	public void countDownAlertCountsAndWaitsOutTheLock() {
		// Counts down from 6 seconds with a 5-second lock. "Arm now" is the negative button and
		// runs arm(1); "Cancel" is the positive button and runs stay(2).
		na.showAlertViewCountDownType("6", "Arm", "arm", "1", "Arm now", "stay", "2", "Cancel", "5");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("6 seconds", text(d));
		idle(1000);
		assertEquals("5 seconds", text(d));
		// One second in, 4 lock seconds remain, so arm(1) is held back behind a wait dialog.
		press(d, DialogInterface.BUTTON_NEGATIVE); // "Arm now" with 4 lock seconds left
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please wait...", text(wait));
		String before = page();
		// Nothing is sent at 3900 ms; the call goes out at exactly 4000 ms, when the lock runs
		// out.
		idle(3900);
		assertEquals(before, page());
		idle(100);
		assertEquals("javascript:arm(1);", page());
		assertFalse(wait.isShowing());

		na.showAlertViewCountDownType("3", "Arm", "arm", "1", "Arm now", "stay", "2", "Cancel", "1");
		d = ShadowAlertDialog.getLatestAlertDialog();
		idle(1000);
		press(d, DialogInterface.BUTTON_POSITIVE); // "Cancel" after the lock second
		assertEquals("javascript:stay(2);", page());

		// With empty labels the count runs down to 0 seconds, and one second later the dialog
		// closes itself.
		na.showAlertViewCountDownType("2", "Arm", "arm", "1", "", "stay", "2", "", "1");
		d = ShadowAlertDialog.getLatestAlertDialog();
		idle(2000);
		assertEquals("0 seconds", text(d));
		idle(1000);
		assertFalse(d.isShowing());
		assertEquals("javascript:stay(2);", page());
	}

	@Test
	public void backToPreviousPageBackKeyAndExit() {
		// Back is sent as a down and up pair. It keeps the app open and asks the page for its back
		// action.
		whs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		whs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(whs.isFinishing());
		assertEquals("javascript:get_back_button_action('null', 'null');", page());

		na.backToPreviousPage("home()");
		assertEquals("javascript:home('null', 'null');", page());
		// backToPreviousPage splits "name(a, b)": it trims spaces, quotes each argument, sends a
		// missing one as 'null' and escapes a single quote, as in it\'s.
		na.backToPreviousPage("show( list )");
		assertEquals("javascript:show('list', 'null');", page());
		na.backToPreviousPage("show(list , it's)");
		assertEquals("javascript:show('list', 'it\\'s');", page());

		na.exitAPP();
		assertTrue(page().startsWith("javascript:logout_gateway("));
		// Moving the page away from logout_gateway first shows that the Exit item (id 1) sends
		// that call again.
		na.backToPreviousPage("home()");
		RoboMenu menu = new RoboMenu(whs);
		whs.onPrepareOptionsMenu(menu);
		assertEquals("Exit", menu.findItem(1).getTitle().toString());
		whs.onOptionsItemSelected(menu.findItem(1));
		assertTrue(page().startsWith("javascript:logout_gateway("));
	}

	/**
	 * Keeps the result the plugin sends in r so the test can read it; the overriding
	 * sendPluginResult never touches the null web view.
	 */
	static class Result extends CallbackContext {
		PluginResult r;

		Result() {
			super("Echo1", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			r = result;
		}
	}

	@Test
	public void echoAnswersItsArgument() throws Exception {
		CordovaPlugin echo = whs.getAppView().getPluginManager().getPlugin("Echo");
		Result ok = new Result(), empty = new Result();
		assertTrue(echo.execute("echo", new JSONArray("[\"hello\"]"), ok));
		assertEquals(PluginResult.Status.OK.ordinal(), ok.r.getStatus());
		assertEquals("hello", ok.r.getStrMessage());
		// An empty string is refused with an ERROR result, yet execute still returns true.
		assertTrue(echo.execute("echo", new JSONArray("[\"\"]"), empty));
		assertEquals(PluginResult.Status.ERROR.ordinal(), empty.r.getStatus());
		assertEquals("Expected one non-empty string argument.", empty.r.getStrMessage());
	}
}
