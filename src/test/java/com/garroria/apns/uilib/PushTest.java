/*
 * Checks push setup and delivery. Before each test a PushServerStandIn on a free port is made the
 * HTTPS proxy through system properties, so the app's push service requests reach it; the
 * properties are cleared afterwards. Registration tests follow the phone entry into the device's
 * phone list, the push server's mappings and the database row. Delivery tests send GCM receive
 * broadcasts, run GCMIntentService by hand and read the notification it posts.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.android.gcm.GCMRegistrar;

import standin.DeviceFeatures;
import standin.DeviceFeatures.Phone;
import standin.PushServerStandIn;
import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

public class PushTest extends ConnectedTestBase {
	private PushServerStandIn pushServer;

	@Before
	public void startPushServer() throws Exception {
		pushServer = new PushServerStandIn(0);
		pushServer.start();
		// These properties apply to the whole JVM, so stopPushServer must clear them or later
		// tests would send HTTPS to a closed port.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(pushServer.getPort()));
	}

	@After
	public void stopPushServer() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		pushServer.close();
	}

	/** Fills the push dialog (enable box, phone name) and presses OK. */
	private void setPush(boolean enable, String phoneName) {
		setInDialog(R.id.menu_notification_push_settings, enable, phoneName);
	}

	@Test
	public void registeringReachesDeviceAndPushServerAndUnregisteringRemovesBoth() throws Exception {
		connect(R.id.menu_notification_push_settings);
		setPush(true, "MyPhone");
		waitForToast(R.string.msg_push_add_success, 10000);
		// The registration ID GCMRegistrar holds for the app is the value the device and the push
		// server must have received.
		final String regId = GCMRegistrar.getRegistrationId(activity);
		synchronized (device.features) {
			assertEquals(1, device.features.phones.size());
			Phone phone = device.features.phones.get(0);
			assertEquals("MyPhone", phone.name);
			assertEquals(regId, phone.regId);
		}
		// The push server mapping can lag behind the toast, so it is waited for rather than
		// asserted at once.
		waitFor("mapping at the push server", 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pushServer.hasMapping(regId, ID);
			}
		});
		DBContactModel row = new DBHelper(activity).getById(ID);
		assertEquals(1, row.getPushSetting());
		assertEquals("MyPhone", row.getPhoneName());

		setPush(false, "MyPhone");
		waitForToast(R.string.msg_push_remove_success, 10000);
		assertTrue(device.features.phones.isEmpty());
		assertFalse(pushServer.hasMapping(regId, ID));
		assertEquals(0, new DBHelper(activity).getById(ID).getPushSetting());
	}

	@Test
	public void phoneNameLongerThanTwelveBytesIsNotSent() throws Exception {
		connect(R.id.menu_notification_push_settings);
		// In UTF-8 these six characters take 18 bytes, more than 12, so this name is not sent and
		// the following setPush must still leave exactly one phone.
		setPush(true, "\u96fb\u8a71\u96fb\u8a71\u96fb\u8a71");
		setPush(true, "MyPhone");
		waitForToast(R.string.msg_push_add_success, 10000);
		assertEquals(1, device.features.phones.size());
		assertEquals("MyPhone", device.features.phones.get(0).name);
	}

	@Test
	public void fullDeviceRefusesThePhone() throws Exception {
		connect(R.id.menu_notification_push_settings);
		synchronized (device.features) {
			// Fills the device to PHONE_LIMIT with other phones so the app's add is refused.
			for (int i = 0; i < DeviceFeatures.PHONE_LIMIT; i++)
				device.features.phones.add(new Phone(100 + i, "Other" + i, "token" + i, "other"));
		}
		setPush(true, "MyPhone");
		waitForToast(R.string.msg_push_add_fail, 10000);
		assertEquals(0, new DBHelper(activity).getById(ID).getPushSetting());
		// A refused add must not reach the push server either.
		assertTrue(pushServer.mappings.isEmpty());
	}

	/** A push as GCM delivers it: the receiver starts GCMIntentService, which posts the notification. */
	private Notification deliver(Intent push) throws Exception {
		// The GCM receive action with the app's package as category, the form the app's receiver
		// takes.
		push.setAction("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(activity.getPackageName());
		activity.sendBroadcast(push);
		idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The service is not run on its own, so it is built from the recorded intent and started
		// by hand.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);

		final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !shadowOf(manager).getAllNotifications().isEmpty();
			}
		});
		// Only the first posted notification is returned.
		return shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void pushMessageIsNotifiedAndListed() throws Exception {
		start();
		addDevice("Demo", ID, "");
		Intent push = new Intent();
		push.putExtra("RXID", ID);
		push.putExtra("DATE", "2015/06/01");
		push.putExtra("TIME", "12:34:56");
		push.putExtra("CHANNEL", "5");
		// The expected text lists CH_1 and CH_3 for the non-"none" TRIGGER entries, with "video
		// loss" written as videoloss.
		push.putExtra("TRIGGER", "motion, none, video loss, none");
		Notification notification = deliver(push);
		assertEquals(activity.getString(R.string.app_name) + " \"Demo\"(" + ID + ")",
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2015/06/01 12:34:56 CH_1(trigger:motion), CH_3(trigger:videoloss)",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the content intent starts MainActivity; passing it on as a new intent opens the
		// push info list.
		notification.contentIntent.send();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		controller.newIntent(opened);
		idle();
		ListView list = (ListView) activity.findViewById(R.id.Push_Info_List);
		assertNotNull(list);
		// The newest entry is last in the adapter.
		PushInfo last = (PushInfo) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertEquals("2015/06/01 12:34:56", last.getTime());
		assertEquals("CH_1(trigger:motion), CH_3(trigger:videoloss)", last.getInfo());
	}

	@Test
	public void readyMessageTextWithoutDeviceIsNotified() throws Exception {
		start();
		// A "message" extra with no RXID is posted as the notification text unchanged.
		Notification notification = deliver(new Intent().putExtra("message", "Stand-in says hello"));
		assertEquals("Stand-in says hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
