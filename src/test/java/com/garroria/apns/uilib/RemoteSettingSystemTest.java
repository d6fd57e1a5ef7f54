/*
 * Exercises the system, storage, system info and push screens of the remote setting menu from
 * start to finish. Each test seeds device.features, opens the menu through openMenu, taps rows
 * found by their visible text and then checks the bytes or fields the device ends up with.
 * Sections and rows are matched against string resources, so a changed label breaks the helpers
 * but a changed order does not. The settings-screen changes are checked only after backToLive has
 * pressed Back until the live view's infoFrame is shown again.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceFeatures;

/** The system, storage, system info and push screens under the remote setting menu. */
public class RemoteSettingSystemTest extends AppTestBase {

	/** Connects, waits for the remote setting capability and opens the menu. */
	private void openMenu() throws Exception {
		// Tests that seed device.features first start the app and device themselves; this branch
		// starts them only when that has not happened, so seeded values are kept.
		if (device == null) {
			start();
			startDevice("DEMO0001");
		}
		addDevice("Demo", "DEMO0001", "");
		clickDevice(0);
		waitForMenu(R.id.menu_remote_setting, 30000);
		shadowOf(activity).clickMenuItem(R.id.menu_remote_setting);
		// The menu counts as shown only when null_layput holds a RemoteSettingMenuFragment whose
		// view has been built.
		waitFor("remote setting menu", 15000, () -> menu() != null && menu().getView() != null);
	}

	private Fragment menu() {
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.null_layput);
		// Returns null for any other fragment, so callers can tell the menu apart from a detail
		// screen that replaced it.
		return shown instanceof RemoteSettingMenuFragment ? shown : null;
	}

	private ListView section(int title) {
		ViewGroup sections = (ViewGroup) menu().getView().findViewById(R.id.remote_setting_menu_linearlayout);
		for (int i = 0; i < sections.getChildCount(); i++) {
			View section = sections.getChildAt(i);
			// Sections are matched by their title text, so a section is found wherever it sits; an
			// unknown title fails the test through the AssertionError below.
			if (((TextView) section.findViewById(R.id.remote_setting_menu_title)).getText().toString().equals(activity.getString(title)))
				return (ListView) section.findViewById(R.id.remote_setting_menuListView);
		}
		throw new AssertionError("no section " + activity.getString(title));
	}

	private static TextView text1(View row) {
		// A row is either a bare TextView or a layout holding android.R.id.text1, as with the
		// platform's simple list layouts.
		return row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
	}

	private static String text2(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so it
		// works even for rows the ListView has not drawn.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText().toString();
	}

	/** Clicks the row of a menu section, as a user taps it. */
	private void clickRow(int title, int row) {
		ListView list = section(title);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			// The first row whose label matches is clicked; if none matches, the test fails.
			if (text1(view).getText().toString().equals(activity.getString(row))) {
				clickItem(list, i);
				return;
			}
		}
		fail("no row " + activity.getString(row));
	}

	/** Picks an item of the latest single choice dialog. */
	private static void choose(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Back until the live view is there again (the changes are sent and answered first). */
	private void backToLive() throws Exception {
		// Each poll presses Back once while infoFrame is absent, so the screens are unwound one
		// per poll until the live view returns within 15 seconds.
		waitFor("live view", 15000, () -> {
			if (activity.findViewById(R.id.infoFrame) != null)
				return true;
			activity.onBackPressed();
			return false;
		});
	}

	private View screen() {
		// Unlike menu(), returns whatever fragment fills null_layput, which after a row click in
		// the one-pane layout is the detail screen.
		return activity.getSupportFragmentManager().findFragmentById(R.id.null_layput).getView();
	}

	@Test
	public void systemAndPushChangesReachTheDeviceImage() throws Exception {
		start();
		startDevice("DEMO0001");
		// The languages offered and the current language byte are set before openMenu, which then
		// skips starting the device again; row 1 reading the Italian label shows the app has read
		// them.
		device.features.languages = new short[] { 0, 3, 9 };
		device.features.settings[1153] = 2;
		openMenu();
		final ListView system = section(R.string.remote_setting_system_setting);
		waitFor("the device's languages", 15000, () -> activity.getString(R.string.remote_setting_device_language_italian).equals(text2(system, 1)));

		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_device_language);
		// The language dialog lists exactly the three languages set above.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		choose(1);
		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_idle_display);
		choose(1);
		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_power_saving);
		choose(0);

		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_display);
		ViewGroup rssi = (ViewGroup) screen().findViewById(R.id.Display_RSSI_RelativeLayout);
		// The RSSI switch is the row's last child; clicking it turns RSSI off, which the check of
		// byte 1168 expects as 0.
		rssi.getChildAt(rssi.getChildCount() - 1).performClick();
		activity.onBackPressed();
		idle();

		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_network_title);
		((EditText) screen().findViewById(R.id.remoteSettingNetwork_SecurotyCode_EditText)).setText("5678");
		activity.onBackPressed();
		idle();
		// ok() presses the positive button of the dialog that leaving the edited network screen
		// shows.
		ok();

		clickRow(R.string.remote_setting_push_notification, R.string.remote_setting_push_notification_setting);
		screen().findViewById(R.id.Push_Setting_Interval_Layout).performClick();
		choose(3);
		backToLive();

		// Each byte checked below is the value written for one of the choices above; the security
		// code is the four characters from 2034, followed by a zero byte at 2038.
		byte[] image = device.features.settings;
		assertEquals("language German", 1, image[1153]);
		assertEquals("idle display smart quad", 1, image[1161]);
		assertEquals("screen off after 5 minutes", 0, image[1815]);
		assertEquals("RSSI hidden", 0, image[1168]);
		assertEquals("5678", new String(image, 2034, 4));
		assertEquals(0, image[2038]);
		assertEquals("push interval", 10, image[1996]);
		// settingMode false shows the device was taken out of its setting mode when the menu was
		// left.
		assertFalse(device.features.settingMode);
	}

	@Test
	public void dateAndTimeReachTheDevice() throws Exception {
		openMenu();
		final ListView system = section(R.string.remote_setting_system_setting);
		// Waits until the device's time is shown, ending in 12:00.
		waitFor("the device's time", 15000, () -> text2(system, 0).endsWith(" 12:00"));
		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_date_time);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.Date_Time_datePicker)).updateDate(2016, 1, 29);
		TimePicker time = (TimePicker) dialog.findViewById(R.id.Date_Time_timePicker);
		assertEquals("the device's hour", 12, (int) time.getCurrentHour());
		time.setCurrentHour(21);
		time.setCurrentMinute(45);
		dialog.findViewById(R.id.Date_Time_Set).performClick();
		final DeviceFeatures features = device.features;
		// Date and time are sent when Set is pressed, not when the menu is left, so the wait is on
		// features directly without backToLive.
		waitFor("the new date at the device", 10000, () -> features.year == 2016 && features.month == 2 && features.day == 29
				&& features.hour == 21 && features.minute == 45);
	}

	@Test
	public void formatShowsItsProgressAndEnds() throws Exception {
		openMenu();
		clickRow(R.string.remote_setting_storage_setting, R.string.remote_setting_storage_format);
		ListView storages = (ListView) screen().findViewById(R.id.remote_setting_detail_listview);
		clickItem(storages, 0);
		ok();
		waitForToast(R.string.remote_setting_storage_format_success, 15000);
		// The progress dialog is still the latest dialog after the toast; it must have reached 100
		// and been dismissed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	/** Opens the storage status screen afresh from the menu; its rows are read from the remote setting. */
	private ListView storageStatus() {
		// After a storage choice the detail screen may still be shown; one Back returns to the
		// menu so the row can be clicked afresh and the rows are read again.
		if (menu() == null) {
			activity.onBackPressed();
			idle();
		}
		clickRow(R.string.remote_setting_storage_setting, R.string.remote_setting_storage_status);
		return (ListView) screen().findViewById(R.id.remote_setting_detail_listview);
	}

	@Test
	public void storageTakingOverLeavesTheOtherOff() throws Exception {
		openMenu();
		// the stand-in records on its SD card with overwrite, the USB device is off
		ListView rows = storageStatus();
		// After the first choice row 0 shows USB and row 2 Off; after the second, row 1 is Off and
		// row 2 On without cycle: whichever storage takes over, the other is left Off.
		clickItem(rows, 1);
		choose(0);
		rows = storageStatus();
		assertEquals(activity.getString(R.string.remote_setting_storage_USB), text2(rows, 0));
		assertEquals(activity.getString(R.string.remote_setting_storage_status_Off), text2(rows, 2));
		clickItem(rows, 0);
		choose(1);
		rows = storageStatus();
		assertEquals(activity.getString(R.string.remote_setting_storage_status_Off), text2(rows, 1));
		assertEquals(activity.getString(R.string.remote_setting_storage_status_On_without_cycle), text2(rows, 2));
	}

	@Test
	public void mainStorageSwitchedFromOneWithoutStatusIsOff() throws Exception {
		start();
		startDevice("DEMO0001");
		device.features.settings[1154] = 5;	// a record mode the app does not know
		openMenu();
		ListView rows = storageStatus();
		clickItem(rows, 0);
		choose(0);
		// rows is the list from before the choice, not reopened, so the change shows in place;
		// both status rows read Off because the old mode has no status the app knows.
		assertEquals(activity.getString(R.string.remote_setting_storage_status_Off), text2(rows, 1));
		assertEquals(activity.getString(R.string.remote_setting_storage_status_Off), text2(rows, 2));
	}

	@Test
	public void systemInfoShowsTheDeviceVersions() throws Exception {
		openMenu();
		clickRow(R.string.remote_setting_system_info, R.string.remote_setting_system_info);
		final ListView firmware = (ListView) screen().findViewById(R.id.remote_setting_system_info_ListView);
		// Waits for the first firmware row to read 102, which shows the device's versions have
		// arrived.
		waitFor("versions", 15000, () -> "102".equals(text2(firmware, 0)));
		assertEquals("11", text2(firmware, 4));
		// The system id list is reached through the layout: the fourth child of the firmware
		// list's grandparent holds its own remote_setting_system_info_ListView.
		ListView systemId = (ListView) ((ViewGroup) firmware.getParent().getParent()).getChildAt(3).findViewById(R.id.remote_setting_system_info_ListView);
		assertTrue(text2(systemId, 0).startsWith("STANDIN00001"));
	}

	@Test
	public void phoneRemovedFromThePushListIsGoneAtTheDevice() throws Exception {
		start();
		startDevice("DEMO0001");
		// Two phones are registered at the device before the menu opens, so the list should show
		// two rows.
		device.features.phones.add(new DeviceFeatures.Phone(7, "Tablet", "reg7", "app"));
		device.features.phones.add(new DeviceFeatures.Phone(8, "Phone", "reg8", "app"));
		openMenu();
		clickRow(R.string.remote_setting_push_notification, R.string.remote_setting_push_notification_list);
		final ListView phones = (ListView) screen().findViewById(R.id.Push_List_LlistView);
		waitFor("the device's phones", 15000, () -> phones.getAdapter().getCount() == 2);
		View row = phones.getAdapter().getView(0, null, phones);
		assertEquals("Tablet", ((TextView) row.findViewById(R.id.Push_List_name)).getText().toString().trim());
		// Checking the first row marks Tablet; after Update only Phone remains at the device, so a
		// checked phone is the one removed.
		row.findViewById(R.id.Push_List_Checked).performClick();
		screen().findViewById(R.id.Push_List_Update_Button).performClick();
		waitForToast(R.string.remote_setting_push_notification_list_update_ok, 15000);
		// The count dropping to 1 shows the list was reloaded from the device after the update.
		waitFor("the fresh list", 15000, () -> phones.getAdapter().getCount() == 1);
		assertEquals(1, device.features.phones.size());
		assertEquals("Phone", device.features.phones.get(0).name);
	}

	@Test
	public void pushListUpdateBeforeAnyListSendsNothing() throws Exception {
		start();
		// The fragment is added directly, without the menu or a device, so no list has been
		// received when Update is pressed and the count must stay 0.
		RemoteSettingPushListFragment list = new RemoteSettingPushListFragment();
		list.setTwoPages(true);
		list.setHandler(MainActivity.handler);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		idle();
		list.getView().findViewById(R.id.Push_List_Update_Button).performClick();
		idle();
		assertEquals(0, ((ListView) list.getView().findViewById(R.id.Push_List_LlistView)).getAdapter().getCount());
	}

	/**
	 * The xlarge-land qualifier selects the two-pane layout, where a screen opens in
	 * remote_setting_detail beside the menu instead of replacing it.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void twoPaneMenuOpensAScreenInTheDetailPane() throws Exception {
		openMenu();
		assertTrue(activity.findViewById(R.id.remote_setting_detail) != null);
		clickRow(R.string.remote_setting_system_setting, R.string.remote_setting_display);
		Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.remote_setting_detail);
		assertTrue(String.valueOf(detail), detail instanceof RemoteSettingDisplayFragment);
		assertTrue(menu().isVisible());
		backToLive();
	}
}
