/*
 * Drives the record and e-mail menus of a connected app against the test device and checks both
 * the screen and the device's state. The e-mail tests share setEMail, which seeds
 * device.features.emails before the dialog is filled, so the device's reply decides which toast
 * appears: added, too many, or removed before.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import tw.com.fensavia.rxdblib.DBHelper;

public class RecordEMailTest extends ConnectedTestBase {

	/** Connects to a device holding the addresses given, fills the e-mail dialog and presses OK. */
	private void setEMail(boolean enable, String address, String... atDevice) throws Exception {
		connect(R.id.menu_email);
		// Synchronized on device.features, the same lock the assertion below takes, so the list is
		// not read while it is being changed.
		synchronized (device.features) {
			device.features.emails.addAll(Arrays.asList(atDevice));
		}
		setInDialog(R.id.menu_email, enable, address);
	}

	@Test
	public void toggledChannelRecordsAndShowsItsIcon() throws Exception {
		connect(R.id.menu_record);
		AlertDialog dialog = clickMenu(R.id.menu_record);
		dialog.findViewById(R.id.toggleButton_ch0).performClick();
		clickOk(dialog);
		// The icon appears only after the device answers, so the test polls for up to 15 seconds;
		// the checks after it show that only channel 0 records and channel 1 does not.
		waitFor("record icon", 15000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View icon = activity.findViewById(R.id.record0);
				return icon != null && icon.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(device.features.recording(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.record0).getVisibility());
		assertTrue(activity.findViewById(R.id.record1).getVisibility() != View.VISIBLE);
	}

	@Test
	public void addedAddressIsAtTheDeviceAndSaved() throws Exception {
		setEMail(true, "alert@example.com");
		waitForToast(R.string.email_add_ok, 10000);
		synchronized (device.features) {
			assertEquals(Arrays.asList("alert@example.com"), device.features.emails);
		}
		// The address is also read back from the database row ID, so success means both the device
		// and the saved record hold it.
		assertEquals("alert@example.com", new DBHelper(activity).getById(ID).getEMail());
	}

	@Test
	public void addressPastTheLimitIsRefused() throws Exception {
		// the stand-in holds DeviceFeatures.EMAIL_LIMIT (3) addresses
		setEMail(true, "fourth@example.com", "a@example.com", "b@example.com", "c@example.com");
		waitForToast(R.string.email_add_too_many, 10000);
	}

	@Test
	public void removingAnUnknownAddressSaysRemovedBefore() throws Exception {
		setEMail(false, "nobody@example.com");
		waitForToast(R.string.email_remove_before, 10000);
	}
}
