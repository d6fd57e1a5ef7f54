/*
 * Walks through the remote setting menu as a user would and checks the test device's settings
 * image after leaving. Each test connects, opens the menu, opens screens with go by section and
 * row index, makes changes through dialogs and then calls leave with a condition on
 * device.features. leave presses Back out of every screen and the menu and waits until that
 * condition, the device leaving setting mode and the live quad view all hold at once. Other tests
 * check that rebuilt or stopped screens keep their state and that entering is refused while the
 * device is in its own menu.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import standin.DeviceFeatures;

/** The remote setting menu as a user goes through it: open, change a screen, leave with Back. */
public class RemoteSettingTest extends AppTestBase {
	/**
	 * Byte offsets into device.features.settings used below; PIP is indexed with four bytes per
	 * channel, as in PIP + 4 * 2 + 2 for channel 2.
	 */
	static final int PIP = DeviceFeatures.OFFSET_PIP;
	static final int MOTION = 1177;
	static final int SCHEDULE = 1826;

	/** Connects to the stand-in and waits for the device to offer remote setting. */
	private void connect() throws Exception {
		start();
		startDevice("DEMO0001");
		addDevice("Demo", "DEMO0001", "");
		clickDevice(0);
		// Remote setting is offered only once its menu item appears, which must happen within 15
		// seconds.
		waitForMenu(R.id.menu_remote_setting, 15000);
	}

	private void openMenu() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_remote_setting);
		waitFor("the menu", 15000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The menu counts as open only when null_layput holds the menu fragment and its
				// view exists.
				return screen() instanceof RemoteSettingMenuFragment && screen().getView() != null;
			}
		});
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.null_layput);
	}

	/** Clicks a row of one of the menu's sections (0 camera, 1 record, ...) and returns the screen it opens. */
	private Fragment go(int section, int position) {
		// Sections are taken by position in the menu layout, so index 0 is the first; the fragment
		// returned is whatever fills null_layput after the click.
		ViewGroup sections = (ViewGroup) screen().getView().findViewById(R.id.remote_setting_menu_linearlayout);
		clickItem((ListView) sections.getChildAt(section).findViewById(R.id.remote_setting_menuListView), position);
		return screen();
	}

	/** Picks an entry of the latest list dialog. */
	private static void choose(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** Back until the menu is left, then waits for the device to have the change and the live view. */
	private void leave(final Callable<Boolean> applied) throws Exception {
		// First pops every detail screen back to the menu, then one more Back leaves the menu
		// itself.
		while (screen() instanceof Fragment && !(screen() instanceof RemoteSettingMenuFragment)) {
			activity.onBackPressed();
			idle();
		}
		activity.onBackPressed();
		waitFor("settings applied and the live view back", 15000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// All three must hold together: the change reached the image, the device left
				// setting mode, and the quad view is shown.
				return applied.call() && !device.features.settingMode && activity.findViewById(R.id.quadFrame) != null;
			}
		});
		// After leaving, no fragment may remain in null_layput.
		assertNull(screen());
	}

	@Test
	public void cameraQualityAndActivityReachTheDevice() throws Exception {
		connect();
		// the screen offers High (byte 0) and Low (byte 1); channel 2 starts at High so that Low is a change
		device.features.settings[PIP + 4 * 2 + 2] = 0;
		openMenu();
		View camera = go(0, 2).getView();
		camera.findViewById(R.id.Camera_Quality_Layout).performClick();
		choose(1);
		assertEquals(activity.getString(R.string.remote_setting_camera_quality_low),
				((TextView) camera.findViewById(R.id.Camera_Quality_Info)).getText().toString());
		ViewGroup activityRow = (ViewGroup) camera.findViewById(R.id.Camera_Activity_RelativeLayout);
		// The switch is the last child of the activity row; it starts on and the click turns it
		// off.
		Switch active = (Switch) activityRow.getChildAt(activityRow.getChildCount() - 1);
		assertTrue(active.isChecked());
		active.performClick();

		leave(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Byte 2 of channel 2's PIP record must now be 1, the Low choice, and the active
				// byte must read 0x0B.
				return device.features.settings[PIP + 4 * 2 + 2] == 1 && device.features.settings[DeviceFeatures.OFFSET_ACTIVE] == 0x0B;
			}
		});
	}

	@Test
	public void pairingShowsTheNewId() throws Exception {
		connect();
		// channel 1's id 5a00019a, low byte first
		device.features.settings[DeviceFeatures.OFFSET_SLAVE_ID + 4] = (byte) 0x9A;
		openMenu();
		final RemoteSettingCameraFragment camera = (RemoteSettingCameraFragment) go(0, 1);
		assertEquals("ID: 5a00019a", ((TextView) camera.getView().findViewById(R.id.Camera_Parining_Info)).getText().toString());
		camera.getView().findViewById(R.id.Camera_Pairing_Layout).performClick();
		// Confirming the pairing dialog brings up a CustomProgressDialog countdown whose maximum
		// is PAIRING_TIMEOUT.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("pairing countdown", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog instanceof CustomProgressDialog && dialog.isShowing();
			}
		});
		final Dialog countdown = ShadowDialog.getLatestDialog();
		assertEquals(DeviceFeatures.PAIRING_TIMEOUT, ((CustomProgressDialog) countdown).getMax());
		// The new id comes from the device, and the countdown must have closed by the time it
		// shows.
		waitFor("new id", 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) camera.getView().findViewById(R.id.Camera_Parining_Info)).getText().toString().equals("ID: 5a000001");
			}
		});
		assertFalse(countdown.isShowing());
	}

	@Test
	public void scheduleItemReachesTheDevice() throws Exception {
		connect();
		openMenu();
		// Item 0 of the scheduler list opens an AlertDialog whose mode, day and time controls are
		// set below before OK.
		RemoteSettingRecordSchedulerFragmentList schedule = (RemoteSettingRecordSchedulerFragmentList) go(1, 0);
		clickItem((ListView) schedule.getView().findViewById(R.id.RecordSchedulerListView), 0);
		AlertDialog item = ShadowAlertDialog.getLatestAlertDialog();
		item.findViewById(R.id.SchedulerSettingModeLayout).performClick();
		choose(2);
		item.findViewById(R.id.SchedulerSettingDateLayout).performClick();
		choose(0);
		TimePicker start = (TimePicker) item.findViewById(R.id.SchedulerSettingStartTimePicker);
		start.setCurrentHour(8);
		start.setCurrentMinute(30);
		TimePicker end = (TimePicker) item.findViewById(R.id.SchedulerSettingEndTimePicker);
		end.setCurrentHour(17);
		end.setCurrentMinute(45);
		item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// channel 0's group follows the all-channels group
		final int at = SCHEDULE + 30;
		leave(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				byte[] s = device.features.settings;
				return s[at] == 2 && s[at + 1] == 0 && s[at + 2] == 8 && s[at + 3] == 30 && s[at + 4] == 17 && s[at + 5] == 45;
			}
		});
	}

	@Test
	public void motionSensitivityAreaAndDetectionReachTheDevice() throws Exception {
		connect();
		openMenu();
		// Each detail screen of the record section is left with Back before the next row is
		// opened, so go always starts from the menu.
		Fragment sensitivity = go(1, 1);
		clickItem((ListView) sensitivity.getView().findViewById(R.id.remote_setting_detail_listview), 1);
		choose(3);
		activity.onBackPressed();
		idle();

		Fragment area = go(1, 2);
		area.getView().findViewById(R.id.checkTopLeft).performClick();
		activity.onBackPressed();
		idle();

		ListView detection = (ListView) go(1, 3).getView().findViewById(R.id.remote_setting_detail_listview);
		clickItem(detection, 0);
		choose(1);
		clickItem(detection, 1);
		choose(2);

		leave(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				byte[] s = device.features.settings;
				// Every byte listed must hold together after leaving, one for each choice made on
				// the three screens.
				return s[MOTION + 16 + 4] == 1 && s[MOTION + 16 + 3] == 0
						&& s[MOTION + 8] == 0x7F && s[MOTION + 9] == (byte) 0x80
						&& s[MOTION + 7] == 60 && s[MOTION + 48 + 7] == 60 && s[1160] == 1 && s[2047] == 10;
			}
		});
	}

	@Test
	public void enterRefusedWhileTheDeviceIsInItsMenu() throws Exception {
		connect();
		// With the device already in setting mode, entering is refused with a toast and no screen
		// is put in null_layput.
		device.features.settingMode = true;
		shadowOf(activity).clickMenuItem(R.id.menu_remote_setting);
		waitForToast(R.string.msg_device_in_setting_menu, 15000);
		assertNull(screen());
	}

	/** Builds a screen's view again on the same fragment, as when it comes back from the back stack. */
	private void rebuild(Fragment fragment) {
		// Detach and attach, each run at once with executePendingTransactions, tear down and
		// recreate the view on the same fragment instance, which is where rows added twice would
		// show.
		FragmentManager manager = activity.getSupportFragmentManager();
		manager.beginTransaction().detach(fragment).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(fragment).commit();
		manager.executePendingTransactions();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void screensBuiltAgainListTheirRowsOnce() throws Exception {
		// 12-hour format makes times read with AM/PM, so noon shows as 12 PM and midnight as 12
		// AM.
		ShadowSettings.set24HourTimeFormat(false);
		connect();
		// channel 0's first schedule item runs from noon to midnight
		byte[] image = device.features.settings;
		// Offsets 2, 4 and 5 of channel 0's first item are start hour, end hour and end minute,
		// following the byte order checked in scheduleItemReachesTheDevice.
		image[SCHEDULE + 30 + 2] = 12;
		image[SCHEDULE + 30 + 4] = 0;
		image[SCHEDULE + 30 + 5] = 0;
		openMenu();
		Fragment schedule = go(1, 0);
		int items = ((ListView) schedule.getView().findViewById(R.id.RecordSchedulerListView)).getAdapter().getCount();
		rebuild(schedule);
		ListView rows = (ListView) schedule.getView().findViewById(R.id.RecordSchedulerListView);
		assertEquals(items, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("12 PM", text(first, R.id.StartHour) + " " + text(first, R.id.StartFormat));
		assertEquals("12 AM", text(first, R.id.EndHour) + " " + text(first, R.id.EndFormat));
		activity.onBackPressed();
		idle();

		Fragment push = go(5, 0);
		rebuild(push);
		push.getView().findViewById(R.id.Push_Setting_Interval_Layout).performClick();
		// The interval dialog must still list five choices after the rebuild, not a doubled list.
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		RemoteSettingCameraFragmentList cameraList = new RemoteSettingCameraFragmentList();
		cameraList.setTwoPages(true);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.null_layput, cameraList).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		rebuild(cameraList);
		// The camera list, put in place directly and then rebuilt, must show four rows.
		assertEquals(4, ((ListView) cameraList.getView().findViewById(R.id.remote_setting_detail_listview)).getAdapter().getCount());
	}

	@Test
	public void stoppingAndStartingTheAppKeepsTheOpenScreen() throws Exception {
		connect();
		openMenu();
		Fragment area = go(1, 2);
		// Stopping and restarting must leave the area screen's bitmap in use and not recycled.
		controller.pause().stop();
		controller.restart().resume();
		ImageView picture = (ImageView) area.getView().findViewById(R.id.MotionAreaImageView);
		assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
		activity.onBackPressed();
		idle();

		Fragment network = go(2, 5);
		((EditText) network.getView().findViewById(R.id.remoteSettingNetwork_SecurotyCode_EditText)).setText("5678");
		Dialog before = ShadowDialog.getLatestDialog();
		controller.pause().stop();
		// The latest dialog is unchanged by stopping, so stopping opens no dialog; after restart,
		// Back from the edited network screen must show one.
		assertSame(before, ShadowDialog.getLatestDialog());
		controller.restart().resume();
		activity.onBackPressed();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
