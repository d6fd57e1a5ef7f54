/*
 * Checks connecting to a device that the name server reports as reachable over UDP, with traffic
 * going through PseudoTCPWrapper. A UdpBridge relays between a UDP port and the device's port, so
 * the usual picture checks run over UDP; with nothing listening the connection must fail with a
 * toast. The last test drives PseudoTCPWrapper directly through its Handler messages, checking
 * that it ends both when quit and when its local TCP client closes.
 */
package com.garroria.apns.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceStandIn;
import standin.NameServerStandIn;
import standin.UdpBridge;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PseudoTCPWrapper;
import tw.com.fensavia.streaminglib.StreamingConstants;

/** A device the name server reports as UDP, reached through PseudoTCPWrapper. */
public class UdpConnectionTest extends AppTestBase {
	/**
	 * The same conversation id is given to the name server entry, the bridge and the wrapper.
	 */
	private static final int CONVERSATION = 7;

	private UdpBridge bridge;

	/** A UDP port free at the moment, for the app's pseudo-TCP socket or as one nobody answers. */
	private static int freeUdpPort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// port can be used, though another socket could take it first.
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** The name server says the device is at 127.0.0.1:udpPort over UDP. */
	private void connectOverUdp(int udpPort) throws Exception {
		nameServer = new NameServerStandIn(activity.getResources().getInteger(R.integer.name_server_service_port)).start();
		// Registers DEMO0001 at the given UDP endpoint with the conversation id and a further free
		// port for the app's side.
		nameServer.addUdp("DEMO0001", "127.0.0.1", udpPort, CONVERSATION, freeUdpPort());
		addDevice("Demo", "DEMO0001", "");
		clickDevice(0);
	}

	@Override
	@After
	public void stopAll() {
		// The bridge is closed after the base class stops everything else; it stays null in tests
		// that start none.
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
		// Nothing listens on the free port, so the connection fails and the device list must still
		// be shown.
		connectOverUdp(freeUdpPort());
		waitForToast(R.string.msg_udp_fail, 15000);
		assertNotNull(deviceList());
	}

	/** A wrapper to udpPort whose local side and state messages the test keeps. */
	private PseudoTCPWrapper wrapper(int udpPort, final Bundle[] local, final boolean[] connected) throws Exception {
		// StartTCPConnection carries the local address and port the wrapper listens on for its TCP
		// client, and UDPConnected marks the UDP side as up; both land in the arrays the caller
		// passed.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			if (msg.what == MessageType.StartTCPConnection.ordinal())
				local[0] = msg.getData();
			else if (msg.what == MessageType.UDPConnected.ordinal())
				connected[0] = true;
			return true;
		});
		PseudoTCPWrapper wrapper = new PseudoTCPWrapper("PTCP", handler, new InetSocketAddress("127.0.0.1", udpPort), CONVERSATION, freeUdpPort());
		wrapper.start();
		waitFor("the local side", 5000, () -> local[0] != null);
		return wrapper;
	}

	@Test
	public void wrapperEndsWhenQuitWhileWaitingOrWhenItsClientLeaves() throws Exception {
		start();
		final PseudoTCPWrapper waiting = wrapper(freeUdpPort(), new Bundle[1], new boolean[1]);
		// quit runs on a daemon thread so that, if it blocks, the test still finishes and reports
		// it.
		Thread quit = new Thread(() -> waiting.quit());
		quit.setDaemon(true);
		quit.start();
		quit.join(10000);
		assertFalse("quit still waits", quit.isAlive());

		device = new DeviceStandIn("DEMO0001").start();
		bridge = new UdpBridge(CONVERSATION, device.getPort());
		bridge.start();
		Bundle[] local = new Bundle[1];
		final boolean[] connected = new boolean[1];
		PseudoTCPWrapper bridged = wrapper(bridge.getUdpPort(), local, connected);
		// Connects as the wrapper's TCP client at the address and port it announced.
		SocketChannel client = SocketChannel.open(new InetSocketAddress(local[0].getString(StreamingConstants.StartTCPConnection_RemoteIP),
				local[0].getInt(StreamingConstants.StartTCPConnection_RemotePort)));
		waitFor("the UDP connection", 10000, () -> connected[0]);
		// Shutting down output ends the client's stream; the wrapper thread must then stop within
		// 10 seconds.
		client.shutdownOutput();
		bridged.join(10000);
		assertFalse("the wrapper runs on without its client", bridged.isAlive());
		client.close();
	}
}
