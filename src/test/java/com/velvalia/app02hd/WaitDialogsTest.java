/*
 * Checks DlgWait, DlgWaitSetAdv and TimerRefresh on a started WHS, advancing the main looper's
 * fake clock with idle so that each countdown and tick can be timed to the millisecond.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenbevel.ceres.whs.WHS;
import com.torriza.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The wait dialogs and the refresh timer on a started WHS, with the main looper's clock advanced. */
@RunWith(RobolectricTestRunner.class)
public class WaitDialogsTest {
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void waitDialogsCountDownAndTimerRepeats() {
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		DlgWait wait = new DlgWait(whs, 3, R.string.tips_waiting);
		wait.show();
		// DlgWait counts down in its text each second and closes itself after its 3 seconds.
		assertEquals("Please wait...\nPlease wait 3 seconds.", wait.text_tip.getText().toString());
		idle(1000);
		assertEquals("Please wait...\nPlease wait 2 seconds.", wait.text_tip.getText().toString());
		idle(1000);
		assertTrue(wait.isShowing());
		idle(1000);
		assertFalse(wait.isShowing());

		DlgWaitSetAdv adv = new DlgWaitSetAdv(whs, 2, R.string.search_in_lan);
		adv.show();
		// DlgWaitSetAdv shows only the given string, with no count, and closes after 2 seconds.
		assertEquals(whs.getString(R.string.search_in_lan), adv.text_tip.getText().toString());
		idle(1000);
		assertTrue(adv.isShowing());
		idle(1000);
		assertFalse(adv.isShowing());

		final int[] updates = {0};
		TimerRefresh timer = new TimerRefresh(new TimerRefresh.IUpdate() {
			public void onTimerUpdate() {
				updates[0]++;
			}
		});
		timer.startTimer(TimerRefresh.TIMESPAN2);
		idle(0);
		// The first update runs as soon as the timer starts.
		assertEquals(1, updates[0]);
		idle(3999);
		assertEquals(2, updates[0]);
		idle(1);
		// Updates at 0 ms, by 3999 ms and at exactly 4000 ms fit only a 2000 ms period. A longer
		// period would miss 3999, and a shorter one would bring the third update before 4000.
		assertEquals(3, updates[0]);
		timer.stopTimer();
		idle(10000);
		assertEquals(3, updates[0]);

		// a timer stopped by its own update runs no more, and starts again
		TimerRefresh[] once = new TimerRefresh[1];
		once[0] = new TimerRefresh(() -> {
			updates[0]++;
			once[0].stopTimer();
		});
		// The update stops its own timer, so only one runs in ten seconds; startTimer then works
		// again.
		once[0].startTimer(TimerRefresh.TIMESPAN1);
		idle(10000);
		assertEquals(4, updates[0]);
		once[0].startTimer(TimerRefresh.TIMESPAN1);
		idle(10000);
		assertEquals(5, updates[0]);
	}
}
