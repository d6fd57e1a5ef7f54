// Stand-in for the device's UDP side of the pseudo-TCP tunnel (the peer of the native pseudotcp_jni
// stand-in, stubs/pseudotcp/pseudotcp_jni.c, whose header describes the datagrams): a UDP socket on
// 127.0.0.1 that answers SYN with SYNACK and, for each app, relays the byte stream both ways to a TCP
// connection to the stand-in device at 127.0.0.1:tcpPortOfDevice.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UdpBridge {
    private static final int KIND_SYN = 0;
    private static final int KIND_SYNACK = 1;
    private static final int KIND_DATA = 2;
    private static final int KIND_FIN = 3;
    private static final int KIND_ACK = 4;
    private static final int HEADER = 9;
    private static final int MAX_PAYLOAD = 1200;
    private static final int WINDOW = 64;
    private static final long RETRANSMIT_MS = 200;
    private static final long CLOSE_DRAIN_MS = 2000;

    private final int conversation;
    private final int tcpPortOfDevice;
    private final Map<SocketAddress, Tunnel> tunnels = new ConcurrentHashMap<SocketAddress, Tunnel>();
    private DatagramSocket socket;
    private Thread thread;

    public UdpBridge(int conversation, int tcpPortOfDevice) {
        this.conversation = conversation;
        this.tcpPortOfDevice = tcpPortOfDevice;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        socket.setReceiveBufferSize(4 * 1024 * 1024);
        socket.setSoTimeout(50);
        thread = new Thread("udp bridge") {
            @Override
            public void run() {
                serve();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public int getUdpPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
        for (Tunnel tunnel : tunnels.values()) {
            tunnel.close();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] buf = new byte[HEADER + MAX_PAYLOAD + 64];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(p);
            } catch (SocketTimeoutException e) {
                // time to look at retransmissions
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
            for (Tunnel tunnel : tunnels.values()) {
                tunnel.retransmit();
            }
        }
    }

    private void handle(DatagramPacket p) throws IOException {
        if (p.getLength() < HEADER) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
        if (b.getInt() != conversation) {
            return;
        }
        int kind = b.get();
        int number = b.getInt();
        SocketAddress from = p.getSocketAddress();
        Tunnel tunnel = tunnels.get(from);
        if (kind == KIND_SYN) {
            if (tunnel == null || tunnel.nonce != number) {
                if (tunnel != null) {
                    tunnel.close();
                }
                Socket tcp;
                try {
                    tcp = new Socket(InetAddress.getLoopbackAddress(), tcpPortOfDevice);
                } catch (IOException e) {
                    // no device: no answer, the app's connect times out
                    return;
                }
                tunnel = new Tunnel(from, number, tcp);
                tunnels.put(from, tunnel);
                tunnel.start();
            }
            sendControl(from, KIND_SYNACK, number);
        } else if (tunnel != null && kind == KIND_ACK) {
            tunnel.acknowledged(number);
        } else if (tunnel != null && kind == KIND_DATA) {
            tunnel.received(number, Arrays.copyOfRange(p.getData(), p.getOffset() + HEADER, p.getOffset() + p.getLength()));
        } else if (tunnel != null && kind == KIND_FIN) {
            tunnel.close();
        }
    }

    private byte[] datagram(int kind, int number, byte[] payload, int length) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + length);
        b.putInt(conversation).put((byte) kind).putInt(number).put(payload, 0, length);
        return b.array();
    }

    private void send(SocketAddress to, byte[] datagram) {
        try {
            socket.send(new DatagramPacket(datagram, datagram.length, to));
        } catch (IOException e) {
            // the socket is closed; the tunnel goes with it
        }
    }

    private void sendControl(SocketAddress to, int kind, int number) {
        send(to, datagram(kind, number, new byte[0], 0));
    }

    /** One app's stream: the device's bytes go out as DATA, the app's DATA go to the device. */
    private class Tunnel {
        final SocketAddress peer;
        final int nonce;
        final Socket tcp;
        final byte[][] window = new byte[WINDOW][];
        int sndUna;
        int sndNxt;
        long lastSend;
        int rcvNxt;
        boolean closed;

        Tunnel(SocketAddress peer, int nonce, Socket tcp) {
            this.peer = peer;
            this.nonce = nonce;
            this.tcp = tcp;
        }

        void start() {
            Thread reader = new Thread("udp bridge tcp " + peer) {
                @Override
                public void run() {
                    relayFromDevice();
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        private void relayFromDevice() {
            byte[] buf = new byte[MAX_PAYLOAD];
            try {
                InputStream in = tcp.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (this) {
                        while (!closed && sndNxt - sndUna >= WINDOW) {
                            wait();
                        }
                        if (closed) {
                            return;
                        }
                        byte[] d = datagram(KIND_DATA, sndNxt, buf, n);
                        window[sndNxt & (WINDOW - 1)] = d;
                        if (sndUna == sndNxt) {
                            lastSend = System.currentTimeMillis();
                        }
                        sndNxt++;
                        send(peer, d);
                    }
                }
                // The device closed: let the app have what is on its way, then say FIN.
                synchronized (this) {
                    long deadline = System.currentTimeMillis() + CLOSE_DRAIN_MS;
                    while (!closed && sndUna != sndNxt && System.currentTimeMillis() < deadline) {
                        wait(50);
                    }
                    if (!closed) {
                        sendControl(peer, KIND_FIN, sndNxt);
                    }
                }
            } catch (IOException e) {
                synchronized (this) {
                    if (!closed) {
                        sendControl(peer, KIND_FIN, sndNxt);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            close();
        }

        synchronized void acknowledged(int ack) {
            if (ack - sndUna > 0 && ack - sndUna <= sndNxt - sndUna) {
                sndUna = ack;
                lastSend = System.currentTimeMillis();
                notifyAll();
            }
        }

        void received(int seq, byte[] payload) {
            if (seq == rcvNxt && payload.length > 0) {
                try {
                    tcp.getOutputStream().write(payload);
                    rcvNxt++;
                } catch (IOException e) {
                    sendControl(peer, KIND_FIN, sndNxt);
                    close();
                    return;
                }
            }
            sendControl(peer, KIND_ACK, rcvNxt);
        }

        synchronized void retransmit() {
            long now = System.currentTimeMillis();
            if (!closed && sndUna != sndNxt && now - lastSend >= RETRANSMIT_MS) {
                for (int seq = sndUna; seq != sndNxt; seq++) {
                    send(peer, window[seq & (WINDOW - 1)]);
                }
                lastSend = now;
            }
        }

        void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            tunnels.remove(peer, this);
            try {
                tcp.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
