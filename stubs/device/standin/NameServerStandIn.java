// Stand-in for the device's name server: tells the app, over TCP or UDP on localhost, where a
// device ID can be reached. A request is one line "REGISTER <myID> <deviceID>"; the answer is one
// line "NOTFOUND", "TCP <ip> <port>" or "UDP <ip> <port> <conversationNumber> <localUdpPort>".
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NameServerStandIn {
    private int port;
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private final List<Closeable> sockets = new ArrayList<Closeable>();
    private final List<Thread> threads = new ArrayList<Thread>();

    public NameServerStandIn(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void addTcp(String deviceId, String ip, int port) {
        answers.put(deviceId, "TCP " + ip + " " + port);
    }

    public void addUdp(String deviceId, String ip, int udpPort, int conversation, int localUdpPort) {
        answers.put(deviceId, "UDP " + ip + " " + udpPort + " " + conversation + " " + localUdpPort);
    }

    public NameServerStandIn start() throws IOException {
        listen(InetAddress.getByName("127.0.0.1"));
        try {
            listen(InetAddress.getByName("::1"));
        } catch (IOException e) {
            // no IPv6 loopback here; the app's IPv4 attempt still succeeds
        }
        return this;
    }

    public void close() {
        for (Closeable c : sockets) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (Thread t : threads) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void listen(InetAddress address) throws IOException {
        final ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, port));
        port = tcp.getLocalPort();
        final DatagramSocket udp;
        try {
            udp = new DatagramSocket(new InetSocketAddress(address, port));
        } catch (IOException e) {
            tcp.close();
            throw e;
        }
        sockets.add(tcp);
        sockets.add(udp);
        Thread tcpThread = new Thread("name server tcp " + address.getHostAddress()) {
            public void run() {
                serveTcp(tcp);
            }
        };
        Thread udpThread = new Thread("name server udp " + address.getHostAddress()) {
            public void run() {
                serveUdp(udp);
            }
        };
        threads.add(tcpThread);
        threads.add(udpThread);
        tcpThread.start();
        udpThread.start();
    }

    private String answer(String request) {
        String[] parts = request.trim().split("\\s+");
        if (parts.length == 3 && parts[0].equals("REGISTER")) {
            String found = answers.get(parts[2]);
            if (found != null)
                return found;
        }
        return "NOTFOUND";
    }

    private void serveTcp(ServerSocket tcp) {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                String line = in.readLine();
                if (line == null)
                    continue;
                OutputStream out = s.getOutputStream();
                out.write((answer(line) + "\n").getBytes("US-ASCII"));
                out.flush();
            } catch (IOException e) {
                if (!tcp.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void serveUdp(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = answer(new String(buf, 0, p.getLength(), "US-ASCII")).getBytes("US-ASCII");
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed())
                    e.printStackTrace();
            }
        }
    }
}
