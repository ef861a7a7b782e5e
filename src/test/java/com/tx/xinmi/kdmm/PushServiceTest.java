/*
 * Tests, under Robolectric, how PushService's static calls behave. The calls should start the
 * service with the given extras. The first timer check should post a notification only in GMT+8
 * hours 12–13 or 18–19 and record the day and hour in pushTimeRecord.txt. An existing record for
 * the current hour should hold the push back, and cleanAllNotification should cancel notifications
 * and end the timer. Each test first builds MainActivity so that MainActivity.mSelf is set before
 * PushService is called.
 */
package com.tx.xinmi.kdmm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.hhsn.jy.guopan.R;
import com.maizhuogame.kdmm.iw.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private MainActivity activity;
	private NotificationManager nm;

	@Before
	public void launch() {
		// setup() runs onCreate, which stores this activity in mSelf, the Context PushService's
		// static calls rely on.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void clean() {
		// Cancels notifications and the shared static timer, so a task left from one test cannot
		// post into the next.
		PushService.cleanAllNotification();
	}

	@Test
	public void launcherStartsMainActivity() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertSame(activity, MainActivity.mSelf);
	}

	@Test
	public void addNotificationStartsServiceWithItsValues() {
		// The values are only checked for arriving unchanged as Intent extras.
		PushService.addNotification(60, "ticker", "title", "text");
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
		assertEquals(60, intent.getIntExtra("delayTime", 0));
		assertEquals("ticker", intent.getStringExtra("tickerText"));
		assertEquals("title", intent.getStringExtra("contentTitle"));
		assertEquals("text", intent.getStringExtra("contentText"));
	}

	@Test
	public void firstCheckPostsWhatTheHourCallsFor() throws Exception {
		// The expected ticker comes from the same GMT+8 clock: at hour "13" the noon ticker is
		// expected, while at "15" nothing is.
		String[] dayHour = gmt8DayHour();
		String hour = dayHour[1];
		String ticker = hour.matches("1[23]") ? "上午12:00 - 14:00可领取体力"
				: hour.matches("1[89]") ? "晚上18:00 - 20:00可领取体力" : null;
		start();
		File record = new File(activity.getFilesDir(), "pushTimeRecord.txt");
		// Outside both windows no notification is posted and no record file is written.
		if (ticker == null) {
			assertEquals(0, shadowOf(nm).size());
			assertFalse(record.exists());
			return;
		}
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(ticker, n.tickerText);
		assertEquals(activity.getString(R.string.push_title), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(activity.getString(R.string.push_content), n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Only the record's "day" and "hour" fields are checked, not its minute.
		String saved = new String(Files.readAllBytes(record.toPath()), "UTF-8");
		assertTrue(saved, saved.contains("\"day\":\"" + dayHour[0] + "\"") && saved.contains("\"hour\":\"" + hour + "\""));
	}

	@Test
	public void recordOfThisHourHoldsBackThePush() throws Exception {
		String[] dayHour = gmt8DayHour();
		try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "pushTimeRecord.txt"))) {
			// Writes a record line with the current GMT+8 day and hour, so the first check finds
			// this hour's push already made.
			writer.write("{\"day\":\"" + dayHour[0] + "\",\"hour\":\"" + dayHour[1] + "\",\"minute\":0}\r\n");
		}
		start();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void cleanCancelsNotificationsAndStopsTheTimer() throws Exception {
		start();
		// Kept here because cleanAllNotification sets the static field to null.
		Timer first = PushService.timer;
		nm.notify(1, new Notification.Builder(activity).setSmallIcon(R.drawable.app_icon).build());
		PushService.cleanAllNotification();
		assertEquals(0, shadowOf(nm).size());
		assertNull(PushService.timer);
		// A cancelled Timer rejects new tasks with IllegalStateException, which shows it was
		// cancelled and not just dropped from the field.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() {}
		}, 0));
		start();
		// A later start makes a fresh timer rather than reusing the cancelled one.
		assertNotSame(first, PushService.timer);
	}

	private static String[] gmt8DayHour() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd:HH");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		// "dd:HH" gives text such as "07:13", which splits into day "07" and hour "13".
		return formatter.format(new Date()).split(":");
	}

	/** Plays Android's part for the start that addNotification asks for, then waits for the first check. */
	private void start() throws InterruptedException {
		PushService.addNotification(60, "ticker", "title", "text");
		// Robolectric does not run started services itself, so the Intent that addNotification
		// queued is handed to a built service, which gets flags 0 and start id 1.
		Robolectric.buildService(PushService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		// The timer runs its tasks one by one, so a task due just after the check ends after it.
		CountDownLatch checked = new CountDownLatch(1);
		PushService.timer.schedule(new TimerTask() {
			public void run() {
				checked.countDown();
			}
		}, 10);
		// Fails the test if the marker task has not run within ten seconds.
		assertTrue(checked.await(10, TimeUnit.SECONDS));
	}
}
