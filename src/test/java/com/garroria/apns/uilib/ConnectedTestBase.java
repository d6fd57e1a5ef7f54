/*
 * Connects to a device whose name server listens on a port the system picks. After addDevice the
 * test writes that address and port into the saved row with DBHelper, so the app asks this name
 * server when the row is clicked. clickMenu and setInDialog then drive the connected device's
 * option dialogs.
 */
package com.garroria.apns.uilib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceStandIn;
import standin.NameServerStandIn;
import tw.com.fensavia.rxdblib.DBHelper;

/**
 * Connects to a stand-in device as a user does. The name server takes a free port, saved as the
 * row's server address, so test runs side by side do not fight over name_server_service_port.
 */
public abstract class ConnectedTestBase extends AppTestBase {
	protected static final String ID = "DEMO0001";

	/** Starts the app and the device, saves it as "Demo", picks it and waits for the menu item. */
	protected void connect(int menuItem) throws Exception {
		start();
		device = new DeviceStandIn(ID).start();
		nameServer = new NameServerStandIn(0).start();
		nameServer.addTcp(ID, "127.0.0.1", device.getPort());
		addDevice("Demo", ID, "");
		DBHelper db = new DBHelper(activity);
		// Must follow addDevice, which creates the row, and come before clickDevice, which
		// connects with it.
		db.updateServerInfo(db.getById(ID).getId(), "127.0.0.1", nameServer.getPort());
		db.close();
		clickDevice(0);
		// The menu item shows only once the device's capabilities arrive, so this marks the
		// connection as ready.
		waitForMenu(menuItem, 30000);
	}

	protected AlertDialog clickMenu(int menuItem) {
		shadowOf(activity).clickMenuItem(menuItem);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills a menu item's check box and text dialog (e-mail, push) and presses OK. */
	protected void setInDialog(int menuItem, boolean enable, String text) {
		AlertDialog dialog = clickMenu(menuItem);
		// Relies on the dialog layout: child 0 is the check box and child 2 the text field; child
		// 1 is left alone.
		LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
		((CheckBox) view.getChildAt(0)).setChecked(enable);
		((EditText) view.getChildAt(2)).setText(text);
		clickOk(dialog);
	}

	protected static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
