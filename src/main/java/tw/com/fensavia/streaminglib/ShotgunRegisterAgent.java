/*
 * Resolves the name server's hostname to all of its addresses and starts one register task per
 * address, in parallel. Each task reports back through the agent's handler. The first
 * GotPeerAddress to arrive is forwarded to the UI handler and ends the round. If no address
 * succeeds, failures are counted until they reach the number of tasks, and then one failure
 * message goes to the UI. Shared state (finish, counters, ipList) is written by run() and read by
 * the result handler.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ShotgunRegisterAgent extends HandlerThread {
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs the agent, not to this HandlerThread.
	 */
	private Handler handler;
	private Handler mainUIHandler;
	private String myID;
	private String deviceID;
	private final String NAMESERVER_HOSTNAME;
	private final int NAMESERVER_SERVICEPORT;
	/**
	 * Set by the first GotPeerAddress; after that, every later result, success or failure, is
	 * ignored.
	 */
	private boolean finish = false;
	/**
	 * Number of register tasks started, equal to the number of resolved addresses.
	 */
	private int shootCount = 0;
	/**
	 * Counts both RegisterConnectedFail and RegisterFail replies.
	 */
	private int failCount = 0;

	private boolean compatibleMode = false;
	/**
	 * Once any task reports RegisterFail, the final failure is reported as device offline, even if
	 * the other tasks only failed to connect.
	 */
	private boolean deviceNotFound = false;
	/**
	 * Newline-and-tab separated addresses, e.g. "\n\tA\n\tB" with ipListCount 2; sent to the UI
	 * only when no server could be reached.
	 */
	private String ipList = "";
	private int ipListCount = 0;

	public ShotgunRegisterAgent(Handler mainUIHandler, String name, String domainName, int serverPort, String myID, String deviceID, boolean compatibleMode) {
		this(mainUIHandler, name, domainName, serverPort, myID, deviceID);
		this.compatibleMode = compatibleMode;

	}

	public ShotgunRegisterAgent(Handler mainUIHandler, String name, String domainName, int serverPort, String myID, String deviceID) {
		super(name);
		this.mainUIHandler = mainUIHandler;
		this.NAMESERVER_HOSTNAME = domainName;
		this.NAMESERVER_SERVICEPORT = serverPort;
		this.myID = myID;
		this.deviceID = deviceID;
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				// Results reported back by the register tasks
				switch (MessageType.get(msg.what))
				{
				case RegisterConnectedFail: {
					Log.d(getName(), "ShutgunRegisterFail, connect to server fail");
					failCount++;
					if (!finish) {
						// With 3 addresses: RegisterFail (1), then two connect failures (2, 3); at
						// 3 >= 3 deviceNotFound is true, so ShutgunFailDeviceOffline is sent.
						if (failCount >= shootCount) {
							if (deviceNotFound) {
								mainUIHandler.sendEmptyMessage(MessageType.ShutgunFailDeviceOffline.ordinal());
							} else {
								Bundle data = new Bundle();
								data.putInt("Server IP List Number", ipListCount);
								data.putString("Server IP List", ipList);
								Message uiMsg = mainUIHandler.obtainMessage(MessageType.ShutgunFailNotConnectServer.ordinal());
								uiMsg.setData(data);
								uiMsg.sendToTarget();

							}
						}
					}

				}
					break;
				case RegisterFail:
					Log.d(getName(), "ShutgunRegisterFail");
					failCount++;
					deviceNotFound = true;
					if (!finish) {
						if (failCount >= shootCount) {

							mainUIHandler.sendEmptyMessage(MessageType.ShutgunFailDeviceOffline.ordinal());
						}
					}
					break;
				case GotPeerAddress:
					if (!finish) {
						Log.d(getName(), "GotPeerAddress");
						// The same result bundle is sent twice: first so the address can be saved
						// as preferred, then as the success result.
						Message uiMsg = mainUIHandler.obtainMessage(MessageType.SavePreferAddress.ordinal());
						uiMsg.setData(msg.getData());
						uiMsg.sendToTarget();
						uiMsg = mainUIHandler.obtainMessage(MessageType.GotPeerAddress.ordinal());
						uiMsg.setData(msg.getData());
						uiMsg.sendToTarget();

						finish = true;
					}
					break;
				}// switch
			}
		};
	}

	public String getMyID() {
		return myID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public Handler getHandler() {
		return handler;
	}

	public void run() {
		try {
			InetAddress[] addresses = InetAddress.getAllByName(NAMESERVER_HOSTNAME);
			// Counted before any task starts, so an early failure is not taken for the last one.
			shootCount = addresses.length;
			ArrayList<RegisterTask> RegisterTaskArray = new ArrayList<RegisterTask>();
			for (InetAddress inetAddress : addresses) {
				Bundle bundle = new Bundle();
				bundle.putString("serverAddress", inetAddress.getHostAddress());
				bundle.putInt("serverPort", NAMESERVER_SERVICEPORT);
				bundle.putString("myID", myID);
				bundle.putString("deviceID", deviceID);
				ipList = ipList.concat("\n\t" + inetAddress.getHostAddress());
				ipListCount++;
				// compatibleMode picks the task class; both get the total address count.
				if (compatibleMode) {
					RegisterTaskArray.add(new RegisterTaskCompatible("RT", handler, new InetSocketAddress(inetAddress, NAMESERVER_SERVICEPORT), myID, deviceID,
							addresses.length));
				} else
					RegisterTaskArray.add(new RegisterTask("RT", handler, new InetSocketAddress(inetAddress, NAMESERVER_SERVICEPORT), myID, deviceID,
							addresses.length));
				RegisterTaskArray.get(RegisterTaskArray.size() - 1).start();
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			// The exception message travels as the Message obj.
			mainUIHandler.obtainMessage(MessageType.ShutgunFailGetServerIpFail.ordinal(), e.getMessage()).sendToTarget();
		}

	}// run

}// class
