package com.garroria.apns.uilib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.fakes.RoboMenu;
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
		db.updateServerInfo(db.getById(ID).getId(), "127.0.0.1", nameServer.getPort());
		db.close();
		clickDevice(0);
		waitForMenu(menuItem);
	}

	protected void waitForMenu(final int menuItem) throws Exception {
		waitFor("menu item", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Menu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				activity.onPrepareOptionsMenu(menu);
				return menu.findItem(menuItem).isVisible();
			}
		});
	}

	protected AlertDialog clickMenu(int menuItem) {
		shadowOf(activity).clickMenuItem(menuItem);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void clickItem(ListView list, int position) {
		shadowOf(list).populateItems();
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		idle();
	}
}
