/*
 * Base class for the Robolectric UI tests. start builds MainActivity through its whole launch
 * lifecycle and keeps the controller and activity in fields that the helpers and subclasses share.
 * Helpers act as a user would, through the add dialog, list clicks and the options menu, then call
 * idle so the work the app posted on the main looper runs. Network results that come from
 * background threads are awaited with waitFor, which polls a condition between looper drains.
 * stopAll backs out of the activity after each test and closes the device and name server if the
 * test started them.
 */
package com.garroria.apns.uilib;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.DeviceStandIn;
import standin.NameServerStandIn;

/** Starts MainActivity as the launcher does, with the stand-in device and name server when asked. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Frame view IDs in display order; frame(i) and picture(i) take 0-based indexes into this
	 * array, so index 0 is frame1.
	 */
	static final int[] FRAME_IDS = { R.id.frame1, R.id.frame2, R.id.frame3, R.id.frame4 };

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected NameServerStandIn nameServer;
	protected DeviceStandIn device;

	protected MainActivity start() {
		// setup() runs create, start, resume and makes the activity visible, so its views exist
		// when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** A stand-in device known to the name server (on the app's name_server_service_port) by id. */
	protected DeviceStandIn startDevice(String id) throws Exception {
		// nameServer stays null until a bind succeeds, which ends the loop; a name server the test
		// already set is reused without a new bind.
		device = new DeviceStandIn(id).start();
		// the port is the app's setting; wait while another test run still holds it
		for (int tries = 0; nameServer == null; tries++) {
			try {
				nameServer = new NameServerStandIn(activity.getResources().getInteger(R.integer.name_server_service_port)).start();
			} catch (java.net.BindException e) {
				// 600 retries at 100 ms allow about a minute before the BindException is rethrown.
				if (tries > 600)
					throw e;
				Thread.sleep(100);
			}
		}
		// Maps the ID to the device's TCP port on the loopback address, so the app's lookup finds
		// it.
		nameServer.addTcp(id, "127.0.0.1", device.getPort());
		return device;
	}

	@After
	public void stopAll() {
		if (controller != null) {
			// Backing out runs the activity's own exit path, and idle lets the work it posts
			// finish before the device and name server are closed.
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
		// The condition is checked after each drain and before the deadline, so it gets one last
		// try when time is up, even with millis 0; a null from call counts as false.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// The short sleep gives background threads time to post their results.
			Thread.sleep(20);
		}
	}

	protected void waitForToast(final int resId, long millis) throws Exception {
		final String text = activity.getString(resId);
		waitFor("toast " + text, millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast is compared, so a toast replaced before the next poll is
				// missed.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected ListView deviceList() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Adds a device through the add dialog, as a user does. */
	protected void addDevice(String name, String id, String password) {
		// The click must come first: getLatestDialog returns whichever dialog was shown last.
		activity.findViewById(R.id.add_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.add_name)).setText(name);
		((android.widget.EditText) dialog.findViewById(R.id.add_rxid)).setText(id);
		((android.widget.EditText) dialog.findViewById(R.id.add_password)).setText(password);
		// The outcome is not checked here; refused input leaves the dialog open with a toast,
		// which callers assert.
		dialog.findViewById(R.id.add_item_add_button).performClick();
		idle();
	}

	protected void clickDevice(int position) {
		clickItem(deviceList(), position);
	}

	protected static void clickItem(ListView list, int position) {
		// populateItems lays out the rows so the adapter and its views are in place before the
		// click.
		shadowOf(list).populateItems();
		View item = list.getAdapter().getView(position, null, list);
		// performItemClick calls the list's item listener with the adapter's row id, as a tap
		// does.
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Waits until the options menu shows the item, as it does once the device's capabilities arrive. */
	protected void waitForMenu(final int menuItem, long millis) throws Exception {
		waitFor("menu item", millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A new menu on each poll, filled by create and then prepare, so the item's
				// visibility matches the activity's current state.
				Menu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				activity.onPrepareOptionsMenu(menu);
				return menu.findItem(menuItem).isVisible();
			}
		});
	}

	protected EmptyFrame frame(int index) {
		// Null when the current layout has no such frame, e.g. frame3 in the dual layout.
		return (EmptyFrame) activity.findViewById(FRAME_IDS[index]);
	}

	/** The picture a frame view (a live frame or the playback frame) shows, or null. */
	protected static Bitmap picture(View frame) {
		// Any missing step gives null: no frame, no imageView, or a drawable that is not a
		// BitmapDrawable.
		View image = frame == null ? null : frame.findViewById(R.id.imageView);
		Drawable drawable = image == null ? null : ((ImageView) image).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	protected Bitmap picture(int index) {
		return picture(frame(index));
	}

	protected void waitForPictures() throws Exception {
		waitFor("pictures", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the quad layout and pictures in the first two frames, the two that
				// assertColouredPictures reads.
				return activity.findViewById(R.id.quadFrame) != null && picture(0) != null && picture(1) != null;
			}
		});
	}

	/** The stand-in's pictures are decoded: channel 1 red, channel 2 green. */
	protected void assertColouredPictures() {
		// Samples pixel (10,10) of each picture, so a wait such as waitForPictures must come first
		// or picture(i) can be null.
		int red = picture(0).getPixel(10, 10), green = picture(1).getPixel(10, 10);
		// Red must exceed blue and green by more than 40 levels; the green check allows 20. The
		// hex colour is the failure message.
		assertTrue(Integer.toHexString(red), Color.red(red) > Color.blue(red) + 40 && Color.red(red) > Color.green(red) + 40);
		assertTrue(Integer.toHexString(green), Color.green(green) > Color.red(green) + 20 && Color.green(green) > Color.blue(green) + 20);
	}
}
