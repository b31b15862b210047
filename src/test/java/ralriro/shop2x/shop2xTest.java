/*
 * Checks shop2x's device-facing helpers under Robolectric: the banner ad and its visibility, the
 * version, device and system strings, UUIDs, intents for links, mail and sharing, alarm-driven
 * notifications, the back key and shared values. Build fields are set before the activity is
 * built, and results are read back from Robolectric's shadows of the activity, AlarmManager and
 * NotificationManager.
 */
package ralriro.shop2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import game.ShadowGame;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class shop2xTest {
	private ActivityController<shop2x> controller;
	private shop2x activity;

	@Before
	public void launch() {
		ShadowGame.received.clear();
		// Set before buildActivity; the device name joins manufacturer and model with a space, and
		// the system name puts Android before the release.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 3");
		ShadowBuild.setVersionRelease("15");
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(shop2x.class).setup();
		activity = controller.get();
	}

	private LinearLayout bannerLayout() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner's layout is the last child added to the content view.
		return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void start() {
		LinearLayout layout = bannerLayout();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, layout.getGravity());
		View banner = layout.getChildAt(0);
		assertTrue(banner instanceof AdView);
		// The banner stays hidden until showAd.
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("1.0", shop2x.getAppVersion());
		assertEquals("Acme Phone 3", shop2x.getDeviceName());
		assertEquals("Android 15", shop2x.getSystemName());
		// Runs the rest of the lifecycle, with an extra pause and resume, so that a throw in any
		// step fails the test.
		controller.pause().resume().pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void createUUIDGivesANewOneEachCall() {
		String first = shop2x.createUUID();
		// Round-tripping through UUID.fromString shows the string is in canonical UUID form.
		assertEquals(first, UUID.fromString(first).toString());
		assertNotEquals(first, shop2x.createUUID());
	}

	@Test
	public void openUrlMailAndShareStartTheirActivities() {
		shop2x.openUrl("https://example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());

		shop2x.sendMail("help@example.com", "Shop", "ID-42");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.com", mail.getDataString());
		// The subject is the given name plus Support.
		assertEquals("Shop Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body starts with two empty lines, then joins the name, getAppVersion, getDeviceName,
		// getSystemName and the support ID from the last argument.
		assertEquals("\n\nShop (v1.0)\nDevice: Acme Phone 3\nSystem: Android 15\nSupportID: ID-42",
				mail.getStringExtra(Intent.EXTRA_TEXT));

		shop2x.shareMessageSimple("my score");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("my score", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notificationFiresThenIsRemoved() {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Text, delay in seconds, a name and a tag; the delay of 60 becomes 60 * 1000 = 60000 ms
		// after the current time.
		shop2x.setNotification("Come back", 60, "bell", 7);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime);

		// Firing sends the alarm's pending intent; idling the main looper lets the receiver run
		// and post the notification under tag 7.
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(nm).getNotification(7);
		assertEquals("shop2x", shadowOf(notification).getContentTitle().toString());
		assertEquals("Come back", shadowOf(notification).getContentText().toString());
		// Masking ignores other flags; tapping clears the notification and opens shop2x.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(shop2x.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The latest wake lock is still held once the notification is shown.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		shop2x.setNotification("Later", 120, "bell", 8);
		// Removing tag 7 cancels its notification and leaves one alarm, and removing tag 8 clears
		// that last alarm, so removal works by tag on both.
		shop2x.removeNotification(7);
		assertNull(shadowOf(nm).getNotification(7));
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		shop2x.removeNotification(8);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void removeAllNotificationsCancelsEveryOne() {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int tag = 1; tag <= 2; tag++) {
			// A delay of 0 lets each alarm be fired at once after it is set.
			shop2x.setNotification("Message " + tag, 0, "bell", tag);
			shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		}
		// One idle runs both receivers, so two notifications are shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(nm).size());
		shop2x.removeAllNotifications();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void showAdAndDismissAd() {
		View banner = bannerLayout().getChildAt(0);
		shop2x.showAd();
		assertEquals(View.VISIBLE, banner.getVisibility());
		shop2x.dismissAd();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void onBackKeyPushedFinishes() {
		shop2x.onBackKeyPushed();
		// The back key finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedValueReadsBackThroughThePackage() {
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // from N on, world-readable files throw
		shop2x.setSharedValue("ralriro.shop2x", "best", "1200");
		assertEquals("1200", shop2x.getSharedValue("ralriro.shop2x", "ralriro.shop2x", "best"));
		// A missing key reads as an empty string, not null.
		assertEquals("", shop2x.getSharedValue("ralriro.shop2x", "ralriro.shop2x", "other"));
		// An unknown package also reads as an empty string instead of throwing.
		assertEquals("", shop2x.getSharedValue("com.example.absent", "com.example.absent", "best"));
	}
}
