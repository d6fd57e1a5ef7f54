// Stand-in for the real recorder device: a TCP server on localhost that speaks the device protocol
// to one app at a time and streams JCodec-made H.264 pictures. Requests it does not answer itself go
// to DeviceFeatures.
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn {
    private static final int MAX_SEGMENT_DATA = 65536 - 28;
    private static final int ENCRYPTED_BYTES = 512;

    public final DeviceFeatures features = new DeviceFeatures();

    private final String deviceId;
    private int port;
    private volatile int capabilities = 0xFC;
    private volatile String password;
    private volatile int storage = 3;
    private volatile int noImage;

    private ServerSocket server;
    private Thread acceptThread;
    private volatile Client current;
    private final Map<String, byte[]> frames = new HashMap<String, byte[]>();

    public DeviceStandIn(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceStandIn setPort(int port) {
        this.port = port;
        return this;
    }

    public int getPort() {
        return port;
    }

    public void setCapabilities(int byte0) {
        capabilities = byte0;
    }

    public void setEncryption(String password) {
        this.password = password;
    }

    public void setStorage(int bits) {
        storage = bits;
    }

    public void setNoImage(int channelBits) {
        noImage = channelBits;
    }

    public DeviceStandIn start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        port = server.getLocalPort();
        acceptThread = new Thread("device " + deviceId) {
            public void run() {
                acceptLoop();
            }
        };
        acceptThread.start();
        return this;
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        join(acceptThread);
        Client c = current;
        if (c != null) {
            c.close();
            join(c.reader);
            join(c.ticker);
        }
    }

    private static void join(Thread t) {
        try {
            if (t != null && t != Thread.currentThread())
                t.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            try {
                Client c = current;
                if (c != null && !c.closed) {
                    // one client at a time: the second is told so and dropped
                    OutputStream out = socket.getOutputStream();
                    out.write(packet(1, 0, new byte[] {0, 1}));
                    out.flush();
                    socket.close();
                } else {
                    current = new Client(socket);
                    current.begin();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static byte[] packet(int type, int flag, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.BIG_ENDIAN);
        b.putInt(8 + payload.length).putShort((short) type).putShort((short) flag).put(payload);
        return b.array();
    }

    private byte[] frame(int channel, int width, int height, int n) {
        String key = channel + "/" + width + "x" + height + "/" + (n % 32);
        synchronized (frames) {
            byte[] f = frames.get(key);
            if (f == null) {
                f = encodeFrame(channel, width, height, n);
                frames.put(key, f);
            }
            return f;
        }
    }

    /**
     * One key frame (SPS, PPS, IDR slice, Annex B): a solid colour per channel whose brightness
     * rises and falls with n over 32 steps.
     */
    public static byte[] encodeFrame(int channel, int width, int height, int n) {
        int step = n % 32;
        int level = step < 16 ? step : 31 - step;
        int[][] uv = {{-20, 60}, {-40, -40}, {60, -20}, {-60, 20}};
        Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
        byte[][] planes = pic.getData();
        Arrays.fill(planes[0], (byte) (60 + level * 10 - 128));
        Arrays.fill(planes[1], (byte) uv[channel & 3][0]);
        Arrays.fill(planes[2], (byte) uv[channel & 3][1]);
        ByteBuffer out = ByteBuffer.allocate(width * height * 3 / 2 + 4096);
        ByteBuffer encoded = H264Encoder.createH264Encoder().encodeIDRFrame(pic, out);
        byte[] result = new byte[encoded.remaining()];
        encoded.get(result);
        return result;
    }

    /** Filler data NAL unit (type 12) appended so the frame has at least len bytes. */
    private static byte[] padTo(byte[] frame, int len) {
        if (frame.length >= len)
            return frame;
        byte[] padded = Arrays.copyOf(frame, Math.max(len, frame.length + 6));
        int i = frame.length;
        padded[i + 3] = 1;
        padded[i + 4] = 0x0C;
        Arrays.fill(padded, i + 5, padded.length - 1, (byte) 0xFF);
        padded[padded.length - 1] = (byte) 0x80;
        return padded;
    }

    private class Client implements Session {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final long started = System.currentTimeMillis();
        final Thread reader;
        final Thread ticker;
        volatile boolean closed;
        volatile SecretKey key;
        volatile boolean loggedIn;
        volatile int startMask = -1;
        int sentNoImage;
        int ticks;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            reader = new Thread("device " + deviceId + " rx") {
                public void run() {
                    readLoop();
                }
            };
            ticker = new Thread("device " + deviceId + " tick") {
                public void run() {
                    tickLoop();
                }
            };
        }

        void begin() {
            send(1, password != null ? 1 : 0, new byte[] {0, 0});
            byte[] cap = new byte[8];
            cap[0] = (byte) capabilities;
            send(255, 0, cap);
            reader.start();
            ticker.start();
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void send(int type, int flag, byte[] payload) {
            if (closed)
                return;
            try {
                synchronized (out) {
                    out.write(packet(type, flag, payload));
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        public void sendFrame(int channel, int width, int height, int ackBits, byte[] annexB) {
            SecretKey k = key;
            boolean encrypted = password != null && k != null;
            byte[] data = encrypted ? padTo(annexB, ENCRYPTED_BYTES) : annexB;
            int segs = (data.length + MAX_SEGMENT_DATA - 1) / MAX_SEGMENT_DATA;
            if (segs == 0)
                segs = 1;
            int time = (int) (System.currentTimeMillis() - started);
            try {
                Cipher cipher = null;
                if (encrypted) {
                    cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(new byte[16]));
                }
                synchronized (out) {
                    int offset = 0;
                    for (int seg = 1; seg <= segs; seg++) {
                        // equal shares, so with encryption every segment holds at least 512 bytes
                        int end = (int) ((long) data.length * seg / segs);
                        byte[] part = Arrays.copyOfRange(data, offset, end);
                        if (cipher != null) {
                            byte[] head = cipher.doFinal(part, 0, ENCRYPTED_BYTES);
                            System.arraycopy(head, 0, part, 0, ENCRYPTED_BYTES);
                        }
                        ByteBuffer b = ByteBuffer.allocate(28 + part.length).order(ByteOrder.BIG_ENDIAN);
                        b.putInt(data.length).putInt(time).putShort((short) channel).putShort((short) 0);
                        b.putShort((short) width).putShort((short) height);
                        b.put((byte) seg).put((byte) segs).putShort((short) ackBits);
                        b.putShort((short) part.length).put(new byte[6]).put(part);
                        send(10, encrypted ? 1 : 0, b.array());
                        offset = end;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private void readLoop() {
            try {
                while (!closed) {
                    int len = in.readInt();
                    int type = in.readUnsignedShort();
                    int flag = in.readUnsignedShort();
                    byte[] payload = new byte[len - 8];
                    in.readFully(payload);
                    handle(type, flag, ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN));
                }
            } catch (IOException e) {
                // the app went away
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }

        private void handle(int type, int flag, ByteBuffer payload) throws Exception {
            switch (type) {
                case 0x03:
                    login(payload);
                    break;
                case 0x04:
                    send(0x8004, 0, new byte[0]);
                    break;
                case 0x05:
                    sendDeviceInfo();
                    break;
                case 0x08:
                    if (password == null || loggedIn)
                        startMask = payload.getShort() & 0xFFFF;
                    break;
                case 0x09:
                    close();
                    break;
                case 0x0E:
                    exchangeKey(payload);
                    break;
                case 0x800A:
                    break;
                default:
                    features.handle(this, type, flag, payload);
            }
        }

        private void sendDeviceInfo() {
            ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
            b.putShort((short) 1).putShort((short) 1).putShort((short) 1).putShort((short) 0);
            byte[] model = Arrays.copyOf(deviceId.getBytes(), 16);
            b.put(model);
            b.putShort((short) 1).putShort((short) 4).putShort((short) 0);
            int active = 0;
            for (int ch = 0; ch < 4; ch++) {
                if (features.channelActive(ch))
                    active |= 1 << ch;
            }
            b.putShort((short) active);
            send(0x8005, 0, b.array());
        }

        private void exchangeKey(ByteBuffer payload) throws Exception {
            int keySize = payload.getInt();
            byte[] wrapped = new byte[128];
            payload.get(wrapped);
            byte[] digest = new byte[32];
            payload.get(digest);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, DeviceKeys.privateKey());
            byte[] aes = rsa.doFinal(wrapped);
            boolean ok = aes.length == keySize
                    && MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(aes));
            if (ok)
                key = new SecretKeySpec(aes, "AES");
            send(0x800E, 0, new byte[] {0, (byte) (ok ? 0 : 1)});
        }

        private void login(ByteBuffer payload) throws Exception {
            boolean ok = false;
            SecretKey k = key;
            if (k != null && password != null) {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(new byte[16]));
                byte[] name = new byte[64];
                byte[] pwd = new byte[64];
                payload.get(name);
                payload.get(pwd);
                cipher.doFinal(name);
                byte[] plain = cipher.doFinal(pwd);
                int end = plain.length;
                while (end > 0 && plain[end - 1] == 0)
                    end--;
                ok = password.equals(new String(plain, 0, end, "UTF-8"));
            }
            loggedIn = ok;
            ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            b.putShort((short) (ok ? 0 : 1)).putShort((short) storage);
            send(0x8003, 0, b.array());
        }

        private void tickLoop() {
            try {
                while (!closed) {
                    Thread.sleep(100);
                    features.tick(this);
                    int mask = startMask;
                    if (mask == -1)
                        continue;
                    int noImageBits = 0;
                    for (int ch = 0; ch < 4; ch++) {
                        if (((mask >> (ch * 4)) & 0xF) == 0)
                            continue;
                        if ((noImage & (1 << ch)) != 0) {
                            noImageBits |= 1 << ch;
                        } else if (features.channelActive(ch)) {
                            int[] size = features.resolution(ch);
                            int ack = ticks % 30 == 0 ? 0x80 : 0;
                            if (features.recording(ch))
                                ack |= 0x20;
                            sendFrame(ch, size[0], size[1], ack, frame(ch, size[0], size[1], ticks));
                        }
                    }
                    if (noImageBits != sentNoImage) {
                        if (noImageBits != 0)
                            send(12, 0, new byte[] {0, (byte) noImageBits});
                        sentNoImage = noImageBits;
                    }
                    ticks++;
                }
            } catch (InterruptedException e) {
                // closing
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /** Runs a name server (port from args[0], default 18600) and one plain device per ID in args. */
    public static void main(String[] args) throws IOException {
        int nsPort = args.length > 0 ? Integer.parseInt(args[0]) : 18600;
        String[] ids = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"DEMO0001"};
        NameServerStandIn nameServer = new NameServerStandIn(nsPort).start();
        System.out.println("name server 127.0.0.1:" + nameServer.getPort());
        for (String id : ids) {
            DeviceStandIn device = new DeviceStandIn(id).start();
            nameServer.addTcp(id, "127.0.0.1", device.getPort());
            System.out.println("device " + id + " 127.0.0.1:" + device.getPort());
        }
    }
}
