/*
 * Sends a registration query to the name server as one UDP datagram and waits for one datagram in
 * reply, returning the reply as text to RegisterTask, which builds the request and gives the
 * server address and TIMEOUT.
 */
package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * RegisterTask over UDP: the request line goes to the name server as one datagram and the reply
 * comes back as one datagram.
 */
public class RegisterTaskCompatible extends RegisterTask {

	public RegisterTaskCompatible(String name, Handler handler, InetSocketAddress server, String myID, String deviceID, int servers) {
		super(name, handler, server, myID, deviceID, servers);
	}

	@Override
	protected String query(String request) throws IOException {
		// A new unbound socket for each query; the finally block closes it even when send or
		// receive throws, so a timeout leaves no socket open.
		DatagramSocket socket = new DatagramSocket();
		try {
			// receive blocks for at most TIMEOUT ms and then throws SocketTimeoutException, an
			// IOException that goes to the caller.
			socket.setSoTimeout(TIMEOUT);
			byte[] out = request.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(out, out.length, server));
			// A longer reply is cut to 512 bytes by the datagram API; only getLength() bytes are
			// decoded, so unused buffer bytes never reach the string.
			byte[] in = new byte[512];
			DatagramPacket reply = new DatagramPacket(in, in.length);
			socket.receive(reply);
			return new String(in, 0, reply.getLength(), StandardCharsets.UTF_8);
		} finally {
			socket.close();
		}
	}
}
