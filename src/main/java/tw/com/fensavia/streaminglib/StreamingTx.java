/*
 * Builds binary command packets for a device protocol and sends them over a SocketChannel. Each
 * builder fills a big-endian ByteBuffer with an 8-byte header (a 4-byte total length, a 2-byte
 * command code and a 2-byte zero), then the command's payload. It flips the buffer, stores it in
 * the shared data field and returns this so a call can be chained before the object is handed off
 * as a Runnable. run writes whatever data holds, so a builder or a data-taking constructor must
 * come first; with the one-argument constructor alone, data stays null. Writes lock on the
 * channel, so instances sharing one channel send their packets one after another.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class StreamingTx implements Runnable {
    private SocketChannel socketChannel;
    /**
     * Packet waiting to be sent; each builder replaces it, and run advances its position, so a
     * second run sends nothing more.
     */
    private ByteBuffer data;
    private String TAG = "TX";

    public StreamingTx(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    /**
     * Sends command 0x08 with a zero short and the camera value as a short: 4+2+2+2 = 10 bytes, so
     * the length patched in later equals the 0x0a written first.
     */
    public StreamingTx(SocketChannel socketChannel, int cameraActived) {
        ByteBuffer buffer = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(0x0a);
        buffer.putShort((short) 0x08);
        buffer.putShort((short) (0x00));
        buffer.putShort((short) (cameraActived));
        // Absolute put: the position stays at the end while the real byte count overwrites the
        // length field.
        buffer.putInt(0, buffer.position());
        buffer.flip();
        this.socketChannel = socketChannel;
        this.data = buffer;
    }

    public StreamingTx(SocketChannel socketChannel, ByteBuffer data) {
        this.socketChannel = socketChannel;
        this.data = data;
    }

    /**
     * Header-only command 0x09; after the patch the length field holds 8.
     */
    public StreamingTx setDisconnectCommand() {
        ByteBuffer buffer = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(0x08);
        buffer.putShort((short) (0x09));
        buffer.putShort((short) (0x00));
        buffer.putInt(0, buffer.position());
        buffer.flip();
        data = buffer;
        return this;
    }

    public StreamingTx registerNotification(String name, String strAppID, String strRegID) {
        data = setNotificationCmd((byte)0x01, name, strAppID, strRegID);
        return this;
    }

    public StreamingTx unregisterNotification(String name, String strAppID, String strRegID) {
        data = setNotificationCmd((byte)0x00, name, strAppID, strRegID);
        return this;
    }

    public StreamingTx queryNotification(String name, String strAppID, String strRegID) {
        data = setNotificationCmd((byte)0x02, name, strAppID, strRegID);
        return this;
    }

    /**
     * Layout after the header: setting byte, a constant 1, the name zero-padded to 12 bytes, a
     * short regID length, the regID bytes and an 8-byte app ID. An app ID longer than 8 bytes
     * throws BufferOverflowException.
     */
    private ByteBuffer setNotificationCmd(byte setting, String name, String strAppID, String strRegID) {
        ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.BIG_ENDIAN);
        ByteBuffer nameBuffer = ByteBuffer.allocate(12);
        ByteBuffer appIdBuffer = ByteBuffer.allocate(8);

        // A name over 12 bytes makes this return null, and the public callers store that null
        // as data.
        if(name.getBytes().length <= 12) {
            nameBuffer.put(name.getBytes());
        } else {
            return null;
        }

        appIdBuffer.put(strAppID.getBytes());

        // For an ASCII regID of 100 characters: 24+1+100+8 = 133, odd, so 134. The fields add up
        // to 8+1+1+12+2+100+8 = 132 bytes, and the loop below pads the last 2.
        int cmdLen = 24 + 1 + strRegID.length() + appIdBuffer.capacity();
        if((cmdLen & 1) == 1){
            cmdLen += 1;
        }

        Log.d(TAG, "name:" + name
                + " setting:" + setting
                + "len:" + cmdLen
                + " " + strRegID.length());

        buffer.putInt(cmdLen);
        buffer.putShort((short) (0x0F));
        buffer.putShort((short) (0x00));

        // The public callers pass only 0, 1 or 2, so one case always writes the setting byte; any
        // other value would leave it out and shift every later field by one.
        switch(setting) {
            case 2:
                buffer.put((byte) 0x02);
                break;
            case 1:
                buffer.put((byte) 0x01);
                break;
            case 0:
                buffer.put((byte) 0x0);
                break;
            default:
                break;
        }

        buffer.put((byte) 1);
        // array() returns all 12 backing bytes whatever the position, so a short name goes out
        // followed by zeros.
        buffer.put(nameBuffer.array());
        buffer.putShort((short) strRegID.length());
        buffer.put(strRegID.getBytes());
        buffer.put(appIdBuffer.array());
        // Padding up to cmdLen makes the bytes sent match the declared length and keeps the packet
        // length even.
        while(buffer.position() < cmdLen) {
            buffer.put((byte) 0);
        }
        buffer.flip();
        return buffer;
    }

    public StreamingTx getSDcardPlaybackDate(int channel) {
        data = getPlaybackDate(0x02, channel);
        return this;
    }

    public StreamingTx getUSBdevicePlaybackDate(int channel) {
        data = getPlaybackDate(0x01, channel);
        return this;
    }

    /**
     * Mode 0x02 is used for SD card and 0x01 for USB by the callers; 8 header bytes + mode +
     * channel + a zero short = 14, the declared length.
     */
    private ByteBuffer getPlaybackDate(int mode, int channel) {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(14);
        buffer.putShort((short) (0x10));
        buffer.putShort((short) (0x00));
        buffer.putShort((short) (mode));
        buffer.putShort((short) (channel));
        buffer.putShort((short) 0);
        buffer.flip();
        return buffer;
    }

    public StreamingTx getSDcardPlaybackTime(int channel, int year, short month, short day) {
        data = getPlaybackTime(0x02, channel, year, month, day);
        return this;
    }

    public StreamingTx getUSBdevicePlaybackTime(int channel, int year, short month, short day) {
        data = getPlaybackTime(0x01, channel, year, month, day);
        return this;
    }

    /**
     * 8 + mode 2 + channel 2 + year 2 + month 1 + day 1 + zero short 2 = 18 bytes. Month and day
     * are cut to their low byte, and year to a short.
     */
    private ByteBuffer getPlaybackTime(int mode, int channel, int year, short month, short day) {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(18);
        buffer.putShort((short) (0x11));
        buffer.putShort((short) (0x00));
        buffer.putShort((short) (mode));
        buffer.putShort((short) (channel));
        buffer.putShort((short) (year));
        buffer.put((byte) month);
        buffer.put((byte) day);
        buffer.putShort((short) 0);
        buffer.flip();
        return buffer;
    }

    public StreamingTx setPlaybackInSdcard(int channel, int year, short month, short day, short hour, short minute, short sec) {
        data = setPlaybackFile(0x02, channel, year, month, day, hour, minute, sec);
        return this;
    }

    public StreamingTx setPlaybackInUSBdevice(int channel, int year, short month, short day, short hour, short minute, short sec) {
        data = setPlaybackFile(0x01, channel, year, month, day, hour, minute, sec);
        return this;
    }

    /**
     * 8 + 2 + 2 + 2 (year) + 5 single-byte date/time fields + 1 zero byte = 20 bytes, the declared
     * length.
     */
    private ByteBuffer setPlaybackFile(int mode, int channel, int year, short month, short day, short hour, short minute, short sec) {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(20);
        buffer.putShort((short) (0x12));
        buffer.putShort((short) (0x00));
        buffer.putShort((short) (mode));
        buffer.putShort((short) (channel));
        buffer.putShort((short) (year));
        buffer.put((byte) month);
        buffer.put((byte) day);
        buffer.put((byte) hour);
        buffer.put((byte) minute);
        buffer.put((byte) sec);
        buffer.put((byte) 0);
        buffer.flip();
        return buffer;
    }

    public StreamingTx playbackStopCommand() {
        data = playbackCommand((byte)0x00, (byte) 0x00);
        return this;
    }

    public StreamingTx playbackPauseCommand() {
        data = playbackCommand((byte)0x03, (byte) 0x00);
        return this;
    }

    /**
     * Maps the speed multiplier to a wire code: 1→0, 2→1, 4→2. Any other value, for example 8,
     * falls to default and goes out as 0, the same as 1.
     */
    public StreamingTx playbackPlayAndFastforwardCommand(byte speed) {
        byte newSpeed = 0x00;
        switch(speed) {
            case 0x01:
                newSpeed = 0x00;
                break;
            case 0x02:
                newSpeed = 0x01;
                break;
            case 0x04:
                newSpeed = 0x02;
                break;
            default:
                break;
        }
        data = playbackCommand((byte)0x01, newSpeed);
        return this;
    }

    /**
     * Uses the same speed mapping as play, under sub-command 0x02.
     */
    public StreamingTx playbackReverseCommand(byte speed) {
        byte newSpeed = 0x00;
        switch(speed) {
            case 0x01:
                newSpeed = 0x00;
                break;
            case 0x02:
                newSpeed = 0x01;
                break;
            case 0x04:
                newSpeed = 0x02;
                break;
            default:
                break;
        }
        data = playbackCommand((byte)0x02, newSpeed);
        return this;
    }

    /**
     * Command 0x13 with a sub-command byte (0 stop, 1 play/forward, 2 reverse, 3 pause, by the
     * callers) and a speed byte: 8+1+1 = 10 bytes.
     */
    private ByteBuffer playbackCommand(byte cmd, byte speed) {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(10);
        buffer.putShort((short) (0x13));
        buffer.putShort((short) (0x00));
        buffer.put(cmd);
        buffer.put(speed);
        buffer.flip();
        return buffer;
    }

    public StreamingTx recordEnable(short ch) {
        data = recordState(ch, true);
        return this;
    }

    public StreamingTx recordDisable(short ch) {
        data = recordState(ch, false);
        return this;
    }

    /**
     * Command 0x15 with the channel and a 1/0 enable flag, both shorts: 8+2+2 = 12 bytes.
     */
    private ByteBuffer recordState(short ch, boolean enable) {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(12);
        buffer.putShort((short) (0x15));
        buffer.putShort((short) (0x00));
        buffer.putShort(ch);
        if(enable)
            buffer.putShort((short) (0x01));
        else
            buffer.putShort((short) (0x00));
        buffer.flip();
        return buffer;
    }

    public StreamingTx queryEMail(String strEmail) {
        data = setEmail((short)0x00, strEmail);
        return this;
    }

    public StreamingTx addEMail(String strEmail) {
        data = setEmail((short)0x01, strEmail);
        return this;
    }

    public StreamingTx removeEMail(String strEmail) {
        data = setEmail((short)0x02, strEmail);
        return this;
    }

    /**
     * Sub-command 0 queries, 1 adds and 2 removes, by the public callers.
     */
    private ByteBuffer setEmail(short cmd, String strEmail) {
        ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN);
        int cmdLen = 10 + strEmail.length() + 1;
        Log.d(TAG, "email " + strEmail.length() + ", " + strEmail.getBytes().length);
        if((cmdLen & 1) == 1){
            cmdLen += 1;
        }
        buffer.putInt(cmdLen);
        buffer.putShort((short) (0x17));
        buffer.putShort((short) (0x00));
        buffer.putShort(cmd);
        buffer.put(strEmail.getBytes());
        while(buffer.position() < cmdLen) {
            buffer.put((byte) 0x0);
        }
        Log.d(TAG, "setEmail " + buffer.position() + ", " + cmdLen);
        buffer.flip();
        return buffer;
    }

    public StreamingTx formatUSB() {
        data = formatStorage((short)0x01);
        return this;
    }

    public StreamingTx formatSDCard() {
        data = formatStorage((short)0x02);
        return this;
    }

    /**
     * Storage code 0x01 is USB and 0x02 is SD card, by the callers; 8+2 = 10 bytes.
     */
    private ByteBuffer formatStorage(short storage) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(10);
        buffer.putShort((short) (0x18));
        buffer.putShort((short) (0x00));
        buffer.putShort(storage);
        buffer.flip();
        return buffer;
    }

    /**
     * Wraps the setting block from modifySettingbinary in a command 0x1E packet. Its limit is
     * taken as the payload size, and the 2072-byte buffer caps it at 2064 bytes.
     */
    public StreamingTx setRowSetting(RemoteSetting setting) {
        ByteBuffer buffer = ByteBuffer.allocate(2072).order(ByteOrder.BIG_ENDIAN);
        ByteBuffer settingBuffer;
        boolean sendTag = false;
        byte[] trailer = new byte[5];
        // Trailer bytes are 0,0,0,1,0.
        trailer[3] = 0x01;
        settingBuffer = setting.modifySettingbinary();
        int cmdLen = settingBuffer.limit();
        cmdLen += 8;

        // odd-sized payloads get a 5-byte trailer appended
        if((cmdLen & 1) == 1) {
            // An odd total becomes even this way. For a 101-byte setting: 101+8 = 109, plus 5 =
            // 114; 8+101+5 bytes are written, so the padding loop adds nothing. An even total gets
            // no trailer and no padding.
            cmdLen += trailer.length;
            sendTag = true;
        }

        buffer.putInt(cmdLen);
        buffer.putShort((short) (0x1E));
        buffer.putShort((short) (0x00));
        // Copies the setting buffer from its position to its limit and advances that buffer's
        // position.
        buffer.put(settingBuffer);
        if(sendTag) buffer.put(trailer);
        while(buffer.position() < cmdLen) {
            buffer.put((byte) 0x0);
        }
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Command 0x1A carries the channel to pair as a short: 10 bytes.
     */
    public StreamingTx pairingChannel(short channel) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(10);
        buffer.putShort((short) (0x1A));
        buffer.putShort((short) (0x00));
        buffer.putShort(channel);
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x1C, 8 bytes.
     */
    public StreamingTx pairingFinish() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x1C));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x1F.
     */
    public StreamingTx enterSettingMode() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x1F));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x20.
     */
    public StreamingTx exitSettingMode() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x20));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x1D.
     */
    public StreamingTx getRemoteSetting() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x1D));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x21.
     */
    public StreamingTx getDeviceRecordType() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x21));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x22.
     */
    public StreamingTx getDeviceDateTime() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x22));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Command 0x23: year as a short, four single bytes, then two zero bytes, giving 8+2+4+2 = 16,
     * which fills the buffer exactly.
     */
    public StreamingTx setDeviceDateTime(short year, byte month, byte day, byte hour, byte minute) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(16);
        buffer.putShort((short) (0x23));
        buffer.putShort((short) (0x00));
        buffer.putShort(year);
        buffer.put(month);
        buffer.put(day);
        buffer.put(hour);
        buffer.put(minute);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x25.
     */
    public StreamingTx getDeviceStstemInfo() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x25));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Header-only command 0x26.
     */
    public StreamingTx getDeviceListForPushSetting() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x26));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }

    /**
     * Command 0x27: an entry count short, then per entry a short device ID and a 12-byte name. Two
     * entries make 10+28 = 38 bytes; an empty list sends 10 bytes with count 0.
     */
    public StreamingTx RemoveDeviceListForPushSetting(ArrayList<Map.Entry<Integer, String>> mapArray) {
        int entryCount = mapArray.size();
        // 256 bytes fits at most 17 entries (10+14×17 = 248); an 18th overflows the buffer.
        ByteBuffer sendBuffer = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
        ByteBuffer nameBuffer = ByteBuffer.allocate(12);
        Map.Entry<Integer, String> entry;
        int packageSize = 10 + entryCount * 14; //Payload: 2byte(DeviceID) + 12byte(DeviceName)

        sendBuffer.putInt(packageSize);
        sendBuffer.putShort((short) 0x27);
        sendBuffer.putShort((short) 0x00);
        sendBuffer.putShort((short) entryCount);

        for(int i = 0; i < entryCount; i ++) {
            entry = mapArray.get(i);
            // The Integer key is cut to a short, so only its low 16 bits are sent.
            sendBuffer.putShort(entry.getKey().shortValue());
            nameBuffer.clear();
            // Zeroing each time stops a shorter name from carrying the previous entry's trailing
            // bytes; a name over 12 bytes throws BufferOverflowException.
            Arrays.fill(nameBuffer.array(), (byte) 0);
            nameBuffer.put(entry.getValue().getBytes());
            sendBuffer.put(nameBuffer.array());
        }

        sendBuffer.flip();
        data = sendBuffer;
        return this;
    }

    public StreamingTx getDeviceInfo() {
        // GetDeviceInfo: packet type 5, no payload
        ByteBuffer deviceInfo = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        deviceInfo.putInt(8);
        deviceInfo.putShort((short) (0x05));
        deviceInfo.putShort((short) (0x00));
        deviceInfo.flip();
        data = deviceInfo;
        return this;
    }

    /**
     * Header-only command 0x28.
     */
    public StreamingTx getLanguageListForRemoteSetting() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(8);
        buffer.putShort((short) (0x28));
        buffer.putShort((short) (0x00));
        buffer.flip();
        data = buffer;
        return this;
    }


    @Override
    public void run() {
        // Locking on the shared channel keeps two instances from interleaving their bytes on the
        // same socket.
        synchronized (socketChannel) {
            try {
                // write may send fewer bytes than remain, as on a non-blocking channel, so it
                // loops until the buffer is drained.
                while (data.hasRemaining()) {
                    socketChannel.write(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
