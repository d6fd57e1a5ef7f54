/*
 * Runs the app under Robolectric and prints the visible texts of the device list. Only when
 * start.device names an ID does it go on: it starts a DeviceStandIn and a NameServerStandIn, saves
 * the device through the add dialog, opens it and prints the live view. It then writes each
 * frame's picture as a PNG under target/start. start.password turns on the device's encryption,
 * and start.udp puts a UdpBridge in front of the device and registers it as a UDP entry instead of
 * a TCP one.
 */
package com.garroria.apns.uilib;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;

import standin.DeviceStandIn;
import standin.NameServerStandIn;
import standin.UdpBridge;

/**
 * The README's start command (not part of the test run): launches MainActivity with the stand-ins
 * and prints what its screens show; -Dstart.device=ID connects to a stand-in device with that ID.
 */
public class AppStart extends AppTestBase {

	@Test
	public void run() throws Exception {
		start();
		System.out.println("== " + activity.getString(R.string.app_name) + ": device list");
		print(activity.getWindow().getDecorView());
		// Without start.device the run ends after the list printout, so stopAll has only the
		// activity to close.
		String id = System.getProperty("start.device");
		if (id == null)
			return;
		String password = System.getProperty("start.password", "");
		device = new DeviceStandIn(id);
		// An empty password leaves the device unencrypted; the same string is saved with the
		// device row below, so the app logs in with it.
		if (password.length() > 0)
			device.setEncryption(password);
		device.start();
		// Binds the app's name_server_service_port directly; a BindException here ends the run,
		// because there is no retry loop as in startDevice.
		nameServer = new NameServerStandIn(activity.getResources().getInteger(R.integer.name_server_service_port)).start();
		UdpBridge bridge = null;
		if (Boolean.getBoolean("start.udp")) {
			// The name server gives out the bridge's UDP port rather than the device's TCP port,
			// so the app's traffic passes through the bridge; the same 7 goes to both the bridge
			// and the entry.
			bridge = new UdpBridge(7, device.getPort());
			bridge.start();
			nameServer.addUdp(id, "127.0.0.1", bridge.getUdpPort(), 7, 0);
		} else {
			nameServer.addTcp(id, "127.0.0.1", device.getPort());
		}
		addDevice("Stand-in " + id, id, password);
		System.out.println("== device saved");
		print(activity.getWindow().getDecorView());
		// The new device is the last row, so count - 1 picks it even when rows were saved before.
		clickDevice(((ListView) activity.findViewById(android.R.id.list)).getCount() - 1);
		// Stops on either outcome: a picture in frame 0, or the list shown again after a failed
		// connect; after 30 s waitFor throws AssertionError.
		waitFor("the live view", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return picture(0) != null || activity.findViewById(android.R.id.list) != null;
			}
		});
		// Pauses after the first picture so more frames and the info labels arrive before the
		// printout.
		Thread.sleep(2500);
		idle();
		System.out.println("== live view");
		print(activity.getWindow().getDecorView());
		File dir = new File("target/start");
		dir.mkdirs();
		// n runs from 1 to name frame1.png to frame4.png, while picture takes the 0-based index;
		// frames with no picture are skipped.
		for (int n = 1; n <= FRAME_IDS.length; n++) {
			Bitmap bitmap = picture(n - 1);
			if (bitmap != null) {
				BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
				// getPixels fills ARGB ints row by row with a stride of the width, and setRGB
				// reads them with the same stride; TYPE_INT_RGB drops alpha.
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
				File file = new File(dir, "frame" + n + ".png");
				ImageIO.write(image, "png", file);
				System.out.println("   picture " + file);
			}
		}
		if (bridge != null)
			bridge.close();
	}


	/**
	 * Prints, depth first, the non-empty text of each visible TextView; an invisible view hides
	 * its whole subtree. ListView rows come from the adapter, because the list's children cover
	 * only laid-out rows, and a null convertView makes a new view for each row.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++)
				print(list.getAdapter().getView(i, null, list));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
