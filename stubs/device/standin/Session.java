// Stand-in for the real recorder device: one connected app as the device's request handlers see it.
package standin;

public interface Session {
    /** Sends one packet (8-byte header, then payload) to the connected app. */
    void send(int type, int flag, byte[] payload);

    /** Sends one H.264 access unit as type 10 packets, segmented, encrypted if the session is. */
    void sendFrame(int channel, int width, int height, int ackBits, byte[] annexB);
}
