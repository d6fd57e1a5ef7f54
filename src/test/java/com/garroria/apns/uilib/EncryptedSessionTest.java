/*
 * Turns on the device's encryption with the password "secret", then saves the device with that
 * password or a wrong one. The right password must give decoded coloured pictures, and the wrong
 * one the invalid login toast and a return to the device list.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A device that asks for an encrypted session, logged in with the saved row's password. */
public class EncryptedSessionTest extends AppTestBase {

	private void connectWithPassword(String password) throws Exception {
		start();
		startDevice("DEMO0001");
		// Encryption is set after the device starts and before the click, so it is in place when
		// the app connects.
		device.setEncryption("secret");
		addDevice("Demo", "DEMO0001", password);
		clickDevice(0);
	}

	@Test
	public void rightPasswordShowsDecryptedPictures() throws Exception {
		connectWithPassword("secret");
		waitForPictures();
		assertColouredPictures();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		connectWithPassword("wrong");
		waitForToast(R.string.msg_invalid_username_password, 15000);
		assertNotNull(deviceList());
	}
}
