package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceStandIn;
import standin.NameServerStandIn;
import standin.UdpBridge;

/** J7: a device the name server reports as UDP, reached through PseudoTCPWrapper. */
public class UdpConnectionTest extends AppTestBase {
	private static final int CONVERSATION = 7;

	private UdpBridge bridge;

	/** A UDP port free at the moment, for the app's pseudo-TCP socket or as one nobody answers. */
	private static int freeUdpPort() throws IOException {
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** The name server says the device is at 127.0.0.1:udpPort over UDP. */
	private void connectOverUdp(int udpPort) throws Exception {
		nameServer = new NameServerStandIn(activity.getResources().getInteger(R.integer.name_server_service_port)).start();
		nameServer.addUdp("DEMO0001", "127.0.0.1", udpPort, CONVERSATION, freeUdpPort());
		addDevice("Demo", "DEMO0001", "");
		clickDevice(0);
	}

	@Override
	@After
	public void stopAll() {
		super.stopAll();
		if (bridge != null)
			bridge.close();
	}

	@Test
	public void picturesArriveOverUdp() throws Exception {
		start();
		device = new DeviceStandIn("DEMO0001").start();
		bridge = new UdpBridge(CONVERSATION, device.getPort());
		bridge.start();
		connectOverUdp(bridge.getUdpPort());
		waitForPictures();
		assertColouredPictures();

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		idle();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("UDP", ((TextView) about.findViewById(R.id.protocolName)).getText().toString());
	}

	@Test
	public void unreachableUdpEndpointFails() throws Exception {
		start();
		connectOverUdp(freeUdpPort());
		waitForToast(R.string.msg_udp_fail, 15000);
		assertNotNull(deviceList());
	}
}
