/*
 * Connects through the name server on the app's own port and checks the live view: decoded
 * pictures, the channel and resolution labels, zoom and photo, a resolution change at the device
 * and the two-channel layout. It also checks the refusals: an unknown ID, a second client and a
 * device that goes away. connect saves the device under the given ID while the device always
 * registers as DEMO0001, so another ID leads to the offline path.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.com.fensavia.rxdblib.DBHelper;

public class LiveViewTest extends AppTestBase {
	/** Starts the app and the stand-in device, saves it and picks it from the list. */
	protected void connect(String id) throws Exception {
		start();
		startDevice("DEMO0001");
		addDevice("Demo", id, "");
		clickDevice(0);
	}

	protected String text(int index, int viewId) {
		return ((TextView) frame(index).findViewById(viewId)).getText().toString();
	}

	@Test
	public void connectShowsDecodedChannels() throws Exception {
		connect("DEMO0001");
		waitForPictures();
		assertColouredPictures();
		// The info labels can arrive after the pictures, so the resolution text Size gives is
		// waited for separately.
		waitFor("info", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(0, R.id.textViewRes).equals("352x288");
			}
		});
		assertEquals("CH 1", text(0, R.id.textViewCh));
		assertEquals("CH 4", text(3, R.id.textViewCh));
		// The app saves the server address it used into the row.
		assertEquals("127.0.0.1", new DBHelper(activity).getById("DEMO0001").getServerAddress());

		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_about);
		android.app.AlertDialog about = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Demo", ((TextView) about.findViewById(R.id.connectionName)).getText().toString());
		assertEquals("TCP", ((TextView) about.findViewById(R.id.protocolName)).getText().toString());
		assertEquals(String.valueOf(device.getPort()), ((TextView) about.findViewById(R.id.portName)).getText().toString());
	}

	@Test
	public void clickZoomsAndLongClickTakesPhoto() throws Exception {
		connect("DEMO0001");
		waitForPictures();
		// A click on a frame in the quad view switches to the single layout, whose frame uses
		// frame1's ID, so frame(0) is now the zoomed frame.
		frame(1).performClick();
		idle();
		assertNotNull(activity.findViewById(R.id.singleFrame));
		assertEquals(1, frame(0).getChannel());
		// A click on the zoomed frame returns to the quad layout.
		frame(0).performClick();
		idle();
		assertNotNull(activity.findViewById(R.id.quadFrame));

		// The photo is written during the long click: the CH1 folder under the photo path holds a
		// file right after it.
		frame(0).performLongClick();
		assertEquals(activity.getString(R.string.msg_taking_a_photograph), ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.photo_store_path), "CH1");
		assertTrue(dir.list().length > 0);
	}

	@Test
	public void resolutionChangeAtTheDeviceResizesTheCamera() throws Exception {
		connect("DEMO0001");
		waitForPictures();
		// Changes one entry of the device's settings table while connected; the app must notice
		// and switch both label and pictures to 640x480.
		device.features.settings[1306 + 1] = 0;
		waitFor("640x480", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Bitmap bitmap = picture(0);
				// Both the label and the decoded bitmap's width must change.
				return text(0, R.id.textViewRes).equals("640x480") && bitmap != null && bitmap.getWidth() == 640;
			}
		});
	}

	@Test
	public void twoActiveChannelsShowTwoFrames() throws Exception {
		start();
		startDevice("DEMO0001");
		// Set before the app connects, so the first reply already has it; the expected result is
		// the dual layout with no frame3.
		device.features.settings[484] = 0x05;
		addDevice("Demo", "DEMO0001", "");
		clickDevice(0);
		waitFor("dual frames", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.dualFrame) != null && picture(1) != null;
			}
		});
		assertEquals(2, frame(1).getChannel());
		assertEquals(null, activity.findViewById(R.id.frame3));
	}

	@Test
	public void unknownDeviceIsOffline() throws Exception {
		// The device registers only as DEMO0001, so the name server has nothing for NOSUCHID.
		connect("NOSUCHID");
		waitForToast(R.string.msg_device_offline, 15000);
		assertNotNull(deviceList());
	}

	@Test
	public void secondClientIsRefused() throws Exception {
		start();
		startDevice("DEMO0001");
		// A plain socket takes the device's client place first, and the pause gives the device
		// time to accept it.
		Socket first = new Socket("127.0.0.1", device.getPort());
		try {
			Thread.sleep(300);
			addDevice("Demo", "DEMO0001", "");
			clickDevice(0);
			waitForToast(R.string.msg_too_many_clients, 15000);
		} finally {
			first.close();
		}
	}

	@Test
	public void deviceGoingAwayDisconnects() throws Exception {
		connect("DEMO0001");
		waitForPictures();
		// Closing the device mid-stream must bring the disconnection toast and the device list
		// back.
		device.close();
		waitForToast(R.string.msg_disconnection, 15000);
		assertNotNull(deviceList());
	}
}
