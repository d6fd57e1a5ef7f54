/*
 * Checks the device list screen without any device or name server: adding, editing and deleting
 * rows through the dialogs, with results read back through DBHelper; refusal of an empty ID or of
 * no channel; handing off to the QR scanner; the settings summaries; and the about box. Context
 * menu choices are made by calling onContextItemSelected with a menu item that carries the row id.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

public class DeviceListTest extends AppTestBase {

	@Test
	public void addEditDeleteDevice() {
		start();
		// The ID typed as "ABCD 1234" is found under "ABCD1234", so the space is dropped before
		// saving.
		addDevice("Garage", "ABCD 1234", "pw");
		assertEquals(activity.getString(R.string.msg_add_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, deviceList().getCount());
		DBHelper db = new DBHelper(activity);
		DBContactModel row = db.getById("ABCD1234");
		assertEquals("Garage", row.getName());
		// All four channel boxes start ticked; each channel takes one hex digit, so 0x1111 has all
		// four on.
		assertEquals(0x1111, row.getChannels());

		// edit: rename and untick channel 2
		shadowOf(deviceList()).populateItems();
		// contextItem supplies the row id that the activity reads from the menu info.
		activity.onContextItemSelected(contextItem(R.string.menu_update, row.getId()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("ABCD1234", ((EditText) dialog.findViewById(R.id.update_rxid)).getText().toString());
		((EditText) dialog.findViewById(R.id.update_name)).setText("Porch");
		((CheckBox) dialog.findViewById(R.id.updateCheckCh2)).setChecked(false);
		// The row is read back with no idle, so the update is done during the click itself.
		dialog.findViewById(R.id.update_item_update_button).performClick();
		row = db.get(row.getId());
		assertEquals("Porch", row.getName());
		// Unticking channel 2 clears the second-lowest hex digit: 0x1111 becomes 0x1101.
		assertEquals(0x1101, row.getChannels());

		// delete after the confirmation
		activity.onContextItemSelected(contextItem(R.string.menu_delete, row.getId()));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_delete_confirm), shadowOf(confirm).getMessage().toString());
		// idle after the positive button lets the deletion toast and the list refresh run.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.msg_delete_success), ShadowToast.getTextOfLatestToast());
		assertNull(db.get(row.getId()));
		assertEquals(0, deviceList().getCount());
	}

	@Test
	public void emptyIdOrNoChannelIsRefused() {
		start();
		// A single space counts as no ID: the add is refused with a toast and the dialog stays
		// open, so the same dialog is used again below.
		addDevice("Garage", " ", "pw");
		assertEquals(activity.getString(R.string.msg_device_id_is_unavailable), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.add_rxid)).setText("ID1");
		for (int id : new int[] { R.id.addCheckCh1, R.id.addCheckCh2, R.id.addCheckCh3, R.id.addCheckCh4 })
			((CheckBox) dialog.findViewById(id)).setChecked(false);
		dialog.findViewById(R.id.add_item_add_button).performClick();
		assertEquals(activity.getString(R.string.msg_no_channel_selected), ShadowToast.getTextOfLatestToast());
		// Neither attempt saved a row.
		assertEquals(0, new DBHelper(activity).getListNumber());
	}

	@Test
	public void scanQrFillsIdOrAsksForZxing() {
		start();
		// With checkActivities on, starting an activity that nothing resolves fails, and the app
		// reports this with the install toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.add_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.add_scan_qr_button).performClick();
		assertEquals(activity.getString(R.string.msg_need_to_install_zxing), ShadowToast.getTextOfLatestToast());

		// Registering a resolver for the scanner's action and package lets the second click start
		// the scan for a result.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(activity.getString(R.string.qrcode_intent_name))
				.setPackage(activity.getString(R.string.qrcode_package_name)), new android.content.pm.ResolveInfo());
		dialog.findViewById(R.id.add_scan_qr_button).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(activity.getString(R.string.qrcode_intent_name), scan.getAction());
		// The result extra is fed back as if the scan returned; the app puts it into the ID field
		// of the dialog, which is still open.
		shadowOf(activity).receiveResult(scan, android.app.Activity.RESULT_OK,
				new Intent().putExtra(activity.getString(R.string.qrcode_intent_result_name), "QR42"));
		assertEquals("QR42", ((EditText) dialog.findViewById(R.id.add_rxid)).getText().toString());
	}

	@Test
	public void settingsShowIdAndMaskedPassword() {
		start();
		// commit writes synchronously, so the settings screen built below already sees both
		// values.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("remoteID", "PHONE7").putString("remotePassword", "secret").commit();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup();
		assertEquals("PHONE7", prefs.get().getPreferenceScreen().findPreference("remoteID").getSummary().toString());
		// The password summary is masked, here six asterisks for "secret".
		assertEquals("******", prefs.get().getPreferenceScreen().findPreference("remotePassword").getSummary().toString());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), ((TextView) about.findViewById(R.id.appName)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.appVersion)).getText().length() > 0);
		// With no connection the about box hides its IP information section.
		assertEquals(android.view.View.GONE, about.findViewById(R.id.ipInfoLayout).getVisibility());
	}

	/**
	 * The menu info has no target view and position 0; the row id is the part the tests vary.
	 */
	private static android.view.MenuItem contextItem(int itemId, long rowId) {
		final android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, rowId);
		return new org.robolectric.fakes.RoboMenuItem(itemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}
