/*
 * Does one lookup per thread: run builds the request, query opens a new socket, sends it and reads
 * a single reply line, and run splits that line on whitespace and maps it by field count and first
 * word to exactly one handler message. The bundle for a found peer also carries the name server's
 * own address and port.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks one name server where the device is. The request is the line
 * "REGISTER <myID> <deviceID>" over TCP; the reply line is "NOTFOUND", "TCP <ip> <port>" or
 * "UDP <ip> <port> <conversationNumber> <localUdpPort>". The result goes to the agent's handler
 * as GotPeerAddress (with the address in a Bundle), RegisterFail (device not known) or
 * RegisterConnectedFail (server not reachable or no usable reply).
 */
public class RegisterTask extends Thread {
	/**
	 * In milliseconds, used both for connecting and for each read, so a silent server ends in a
	 * timeout exception and RegisterConnectedFail.
	 */
	protected static final int TIMEOUT = 5000;

	protected Handler handler;
	protected InetSocketAddress server;
	protected String myID;
	protected String deviceID;
	protected int servers;

	public RegisterTask(String name, Handler handler, InetSocketAddress server, String myID, String deviceID, int servers) {
		super(name);
		this.handler = handler;
		this.server = server;
		this.myID = myID;
		this.deviceID = deviceID;
		this.servers = servers;
	}

	@Override
	public void run() {
		String reply;
		try {
			reply = query("REGISTER " + myID + " " + deviceID + "\n");
		} catch (IOException e) {
			Log.d(getName(), "name server " + server + ": " + e.getMessage());
			handler.sendEmptyMessage(MessageType.RegisterConnectedFail.ordinal());
			return;
		}

		// A null reply gives no fields and falls to the last branch; e.g. " TCP <ip> 8000 " trims
		// and splits into three fields.
		String[] fields = reply == null ? new String[0] : reply.trim().split("\\s+");
		try {
			if (fields.length == 1 && fields[0].equals("NOTFOUND")) {
				handler.sendEmptyMessage(MessageType.RegisterFail.ordinal());
			} else if (fields.length == 3 && fields[0].equals(StreamingConstants.GotPeerAddress_Mode_TCP)) {
				Bundle data = peerAddress(fields);
				sendPeerAddress(data);
			} else if (fields.length == 5 && fields[0].equals(StreamingConstants.GotPeerAddress_Mode_UDP)) {
				Bundle data = peerAddress(fields);
				data.putInt(StreamingConstants.GotPeerAddress_ConversationNumber, Integer.parseInt(fields[3]));
				data.putInt(StreamingConstants.GotPeerAddress_LocalUDPPort, Integer.parseInt(fields[4]));
				sendPeerAddress(data);
			} else {
				Log.d(getName(), "unexpected reply: " + reply);
				handler.sendEmptyMessage(MessageType.RegisterConnectedFail.ordinal());
			}
		} catch (NumberFormatException e) {
			Log.d(getName(), "unexpected reply: " + reply);
			handler.sendEmptyMessage(MessageType.RegisterConnectedFail.ordinal());
		}
	}

	/**
	 * Sends the request to the name server and returns its reply line, or null when the server
	 * closed the connection without one.
	 */
	protected String query(String request) throws IOException {
		// A new socket per query; the finally block closes it whether the query succeeds or fails.
		Socket socket = new Socket();
		try {
			socket.connect(server, TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// readLine returns null when the server closes the connection before sending a line.
			return in.readLine();
		} finally {
			socket.close();
		}
	}

	private Bundle peerAddress(String[] fields) {
		Bundle data = new Bundle();
		data.putString(StreamingConstants.GotPeerAddress_Mode, fields[0]);
		data.putString(StreamingConstants.GotPeerAddress_RemoteIP, fields[1]);
		data.putInt(StreamingConstants.GotPeerAddress_RemotePort, Integer.parseInt(fields[2]));
		data.putString(StreamingConstants.GotPeerAddress_serverAddress, server.getAddress().getHostAddress());
		data.putInt(StreamingConstants.GotPeerAddress_serverPort, server.getPort());
		return data;
	}

	private void sendPeerAddress(Bundle data) {
		// The bundle is attached to the message, since the address does not fit in the arg fields.
		Message msg = handler.obtainMessage(MessageType.GotPeerAddress.ordinal());
		msg.setData(data);
		msg.sendToTarget();
	}
}
