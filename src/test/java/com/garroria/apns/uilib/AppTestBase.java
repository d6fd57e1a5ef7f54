package com.garroria.apns.uilib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.DeviceStandIn;
import standin.NameServerStandIn;

/** Starts MainActivity as the launcher does, with the stand-in device and name server when asked. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected NameServerStandIn nameServer;
	protected DeviceStandIn device;

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** A stand-in device known to the name server (on the app's name_server_service_port) by id. */
	protected DeviceStandIn startDevice(String id) throws Exception {
		device = new DeviceStandIn(id).start();
		// the port is the app's setting; wait while another test run still holds it
		for (int tries = 0; nameServer == null; tries++) {
			try {
				nameServer = new NameServerStandIn(activity.getResources().getInteger(R.integer.name_server_service_port)).start();
			} catch (java.net.BindException e) {
				if (tries > 600)
					throw e;
				Thread.sleep(100);
			}
		}
		nameServer.addTcp(id, "127.0.0.1", device.getPort());
		return device;
	}

	@After
	public void stopAll() {
		if (controller != null) {
			activity.onBackPressed();
			idle();
		}
		if (device != null)
			device.close();
		if (nameServer != null)
			nameServer.close();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after the timeout. */
	protected static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	protected void waitForToast(final int resId, long millis) throws Exception {
		final String text = activity.getString(resId);
		waitFor("toast " + text, millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected ListView deviceList() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Adds a device through the add dialog, as a user does. */
	protected void addDevice(String name, String id, String password) {
		activity.findViewById(R.id.add_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.add_name)).setText(name);
		((android.widget.EditText) dialog.findViewById(R.id.add_rxid)).setText(id);
		((android.widget.EditText) dialog.findViewById(R.id.add_password)).setText(password);
		dialog.findViewById(R.id.add_item_add_button).performClick();
		idle();
	}

	protected void clickDevice(int position) {
		ListView list = deviceList();
		shadowOf(list).populateItems();
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		idle();
	}
}
