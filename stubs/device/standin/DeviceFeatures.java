// Stand-in for the real four-channel recorder device: the state behind its request handlers
// (settings image, setting mode, recording, e-mail and push phone lists, recorded files and their
// playback, storage format, pairing, date and time, languages, system info). DeviceStandIn passes
// every request it does not answer itself to handle() and calls tick() about ten times a second.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DeviceFeatures {
    /** Settings image offsets, as RemoteSetting decodes them. */
    public static final int OFFSET_SLAVE_ID = 12;       // four 4-byte ids, low byte first
    public static final int OFFSET_ACTIVE = 484;        // bit ch set: channel active
    public static final int OFFSET_PIP = 1306;          // 4 bytes per channel: +1 resolution, +2 quality
    public static final int OFFSET_PUSH_ENABLE = 1997;  // 0: push turned off at the device

    public static final int EMAIL_LIMIT = 3;
    public static final int PHONE_LIMIT = 5;
    /** Entries per 0x8010 / 0x8011 page. */
    public static final int PAGE = 10;
    /** Frames in every recorded file. */
    public static final int PLAYBACK_FRAMES = 30;
    /** Ticks a format takes; one type 25 progress packet per tick. */
    public static final int FORMAT_TICKS = 5;
    /** Ticks from 0x1A to the type 27 result. */
    public static final int PAIRING_TICKS = 20;
    /** Seconds the app counts down after 0x801A. */
    public static final int PAIRING_TIMEOUT = 30;

    /** One recorded file; state 0 ok, 2 still being recorded, 3 crashed (the 0x8012 results). */
    public static class Recording {
        public int storage, channel, year, month, day, hour, minute, second;
        public int state;

        public Recording(int storage, int channel, int year, int month, int day, int hour, int minute, int second) {
            this.storage = storage;
            this.channel = channel;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }
    }

    /** One phone registered for push (0x0F). */
    public static class Phone {
        public int id;
        public String name, regId, appId;

        public Phone(int id, String name, String regId, String appId) {
            this.id = id;
            this.name = name;
            this.regId = regId;
            this.appId = appId;
        }
    }

    /** The image 0x1D returns (the app reads its first 2048 bytes) and 0x1E records patch. */
    public final byte[] settings = new byte[2052];
    public final boolean[] recording = new boolean[4];
    public final List<String> emails = new ArrayList<String>();
    public final List<Phone> phones = new ArrayList<Phone>();
    public final List<Recording> recordings = new ArrayList<Recording>();
    public int year = 2015, month = 6, day = 1, hour = 12, minute = 0, second = 0;
    /** Language codes of 0x8028 (0 English ... 13 Portuguese). */
    public short[] languages = {0, 1, 2, 3, 4, 5, 6};
    public int version = 102;
    public int[] cameraVersions = {11, 11, 11, 11};
    /** At most 28 characters, the app's buffer. */
    public String deviceId = "STANDIN00001";
    /** 0x8021; RemoteSetting decodes the schedule of type 3 only. */
    public int recordType = 3;
    public boolean settingMode;
    /** Register answers 2 (storage error) and formats fail. */
    public boolean storageError;

    private int nextPhoneId = 1;
    private int nextTxId = 0x5A000001;

    private List<int[]> pages;
    private int pagePos;
    private int pageType;
    private int pageChannel;
    private int[] pageDate;

    private Recording playFile;
    private int playCmd;        // 0 stopped, 1 forward, 2 reverse, 3 paused
    private int playSpeed;      // 0, 1, 2: one, two, four frames a tick
    private int playPos;
    private final Map<String, byte[]> playFrames = new HashMap<String, byte[]>();

    private int formatStorage;
    private int formatTicks;

    private int pairingChannel = -1;
    private int pairingTicks;

    public DeviceFeatures() {
        settings[OFFSET_ACTIVE] = 0x0F;
        for (int ch = 0; ch < 4; ch++) {
            putId(ch, 0x5A000100 + ch);
            settings[OFFSET_PIP + 4 * ch] = (byte) ch;
            settings[OFFSET_PIP + 4 * ch + 1] = 1;       // CIF, 352x288
            settings[OFFSET_PIP + 4 * ch + 2] = 1;       // middle quality
            int md = 1177 + 16 * ch;
            settings[md + 1] = (byte) ch;
            settings[md + 3] = 1;                        // low sensitivity
            settings[md + 4] = 1;                        // motion detection on
            settings[md + 7] = 30;                       // 30 s after motion
            settings[md + 8] = (byte) 0xFF;              // whole 3x3 area
            settings[md + 9] = (byte) 0x80;
            settings[1322 + ch] = 1;
        }
        // schedule type 3: all-channels group, first item continuous every day 00:00-23:59
        for (int item = 0; item < 25; item++)
            settings[1826 + item * 6 + 1] = 10;
        settings[1826] = 1;
        settings[1826 + 4] = 23;
        settings[1826 + 5] = 59;
        settings[1153] = 0;             // language: first of the list
        settings[1154] = 1;             // record with cycle
        settings[1158] = 1;             // date and time on records
        settings[1159] = 1;             // video loss alarm
        settings[2046] = 10;
        settings[1160] = 1;             // motion alarm
        settings[2047] = 5;
        settings[1161] = 0;             // idle display quad
        settings[1164] = 0;             // main storage SD card
        settings[1168] = 1;             // RSSI shown
        settings[1170] = 1;             // date and time shown
        settings[1815] = 2;             // screen always on
        byte[] ip = {127, 0, 0, 1};
        System.arraycopy(ip, 0, settings, 2018, 4);
        System.arraycopy(new byte[] {(byte) 255, 0, 0, 0}, 0, settings, 2022, 4);
        System.arraycopy(ip, 0, settings, 2026, 4);
        System.arraycopy(ip, 0, settings, 2030, 4);
        System.arraycopy("1234".getBytes(), 0, settings, 2034, 4);
        settings[1992 + 2] = 23;        // push period 00:00-23:59
        settings[1992 + 3] = 59;
        settings[1996] = 5;             // minimum push interval
        settings[OFFSET_PUSH_ENABLE] = 1;

        int[][] times = {{8, 0, 0}, {12, 30, 15}, {18, 45, 30}};
        for (int storage = 1; storage <= 2; storage++)
            for (int ch = 0; ch < 4; ch++)
                for (int d = 0; d < 3; d++)
                    for (int[] t : times)
                        recordings.add(new Recording(storage, ch, 2015, d == 0 ? 5 : 6, d == 0 ? 31 : d, t[0], t[1], t[2]));
    }

    public synchronized boolean channelActive(int ch) {
        return ch >= 0 && ch < 4 && (settings[OFFSET_ACTIVE] & (1 << ch)) != 0;
    }

    /** {width, height}: resolution byte 0 is VGA, 1 CIF (RemoteSetting's codes). */
    public synchronized int[] resolution(int ch) {
        if (settings[OFFSET_PIP + 4 * ch + 1] == 0)
            return new int[] {640, 480};
        return new int[] {352, 288};
    }

    public synchronized boolean recording(int ch) {
        return ch >= 0 && ch < 4 && recording[ch];
    }

    public synchronized boolean handle(Session s, int type, int flag, ByteBuffer payload) {
        payload.order(ByteOrder.BIG_ENDIAN);
        switch (type) {
            case 0x0F:
                notification(s, payload);
                break;
            case 0x10:
                dateList(s, payload);
                break;
            case 0x11:
                timeList(s, payload);
                break;
            case 0x12:
                setPlaybackFile(s, payload);
                break;
            case 0x13:
                playbackCommand(s, payload);
                break;
            case 0x15: {
                int ch = payload.getShort();
                boolean on = payload.getShort() != 0;
                if (ch >= 0 && ch < 4)
                    recording[ch] = on;
                break;
            }
            case 0x17:
                email(s, payload);
                break;
            case 0x18: {
                int storage = payload.getShort();
                if (storage == 1 || storage == 2) {
                    formatStorage = storage;
                    formatTicks = 0;
                } else {
                    s.send(0x8018, 0, shorts(storage, 1));
                }
                break;
            }
            case 0x1A: {
                int ch = payload.getShort();
                s.send(0x801A, 0, shorts(ch, PAIRING_TIMEOUT));
                pairingChannel = ch;
                pairingTicks = 0;
                break;
            }
            case 0x1C:
                pairingChannel = -1;
                break;
            case 0x1D: {
                ByteBuffer b = ByteBuffer.allocate(2 + settings.length);
                b.putShort((short) 0).put(settings);
                s.send(0x801D, 0, b.array());
                break;
            }
            case 0x1E:
                while (payload.remaining() >= 4) {
                    int offset = payload.getShort() & 0xFFFF;
                    int len = payload.getShort() & 0xFFFF;
                    if (len > payload.remaining() || offset + len > settings.length)
                        break;
                    payload.get(settings, offset, len);
                }
                s.send(0x801E, 0, shorts(0));
                break;
            case 0x1F:
                s.send(0x801F, 0, shorts(settingMode ? 1 : 0));
                settingMode = true;
                break;
            case 0x20:
                settingMode = false;
                break;
            case 0x21:
                s.send(0x8021, 0, shorts(recordType));
                break;
            case 0x22: {
                ByteBuffer b = ByteBuffer.allocate(8);
                b.putShort((short) year).put((byte) month).put((byte) day).put((byte) hour)
                        .put((byte) minute).put((byte) second);
                s.send(0x8022, 0, b.array());
                break;
            }
            case 0x23:
                year = payload.getShort();
                month = payload.get();
                day = payload.get();
                hour = payload.get();
                minute = payload.get();
                second = 0;
                s.send(0x8023, 0, shorts(0));
                break;
            case 0x25: {
                byte[] id = deviceId.getBytes();
                int n = Math.min(id.length, 28);
                ByteBuffer b = ByteBuffer.allocate(20 + n);
                b.putInt(version);
                for (int i = 0; i < 4; i++)
                    b.putInt(cameraVersions[i]);
                b.put(id, 0, n);
                s.send(0x8025, 0, b.array());
                break;
            }
            case 0x26: {
                ByteBuffer b = ByteBuffer.allocate(2 + 14 * phones.size());
                b.putShort((short) phones.size());
                for (Phone p : phones) {
                    b.putShort((short) p.id);
                    byte[] name = new byte[12];
                    byte[] raw = p.name.getBytes();
                    System.arraycopy(raw, 0, name, 0, Math.min(raw.length, 12));
                    b.put(name);
                }
                s.send(0x8026, 0, b.array());
                break;
            }
            case 0x27: {
                int count = payload.getShort();
                int result = 0;
                for (int i = 0; i < count && payload.remaining() >= 14; i++) {
                    int id = payload.getShort();
                    payload.position(payload.position() + 12);
                    if (removePhone(id) == null)
                        result = 1;
                }
                s.send(0x8027, 0, shorts(result));
                break;
            }
            case 0x28: {
                ByteBuffer b = ByteBuffer.allocate(2 + 4 * languages.length);
                b.putShort((short) languages.length);
                for (short code : languages)
                    b.putShort((short) 1).putShort(code);
                s.send(0x8028, 0, b.array());
                break;
            }
            default:
                return false;
        }
        return true;
    }

    public synchronized void tick(Session s) {
        if (formatStorage != 0) {
            formatTicks++;
            s.send(25, 0, shorts(formatStorage, formatTicks * 100 / FORMAT_TICKS));
            if (formatTicks == FORMAT_TICKS) {
                if (!storageError) {
                    for (Iterator<Recording> it = recordings.iterator(); it.hasNext();) {
                        if (it.next().storage == formatStorage)
                            it.remove();
                    }
                }
                s.send(0x8018, 0, shorts(formatStorage, storageError ? 1 : 0));
                formatStorage = 0;
            }
        }

        if (pairingChannel >= 0 && ++pairingTicks == PAIRING_TICKS) {
            int ch = pairingChannel;
            pairingChannel = -1;
            ByteBuffer b = ByteBuffer.allocate(8);
            if (ch < 4) {
                int id = nextTxId++;
                putId(ch, id);
                settings[OFFSET_ACTIVE] |= 1 << ch;
                b.putShort((short) ch).putShort((short) 0).putInt(id);
            } else {
                b.putShort((short) ch).putShort((short) 1).putInt(0);
            }
            s.send(27, 0, b.array());
        }

        if (playFile != null && (playCmd == 1 || playCmd == 2)) {
            int ch = playFile.channel;
            int[] size = resolution(ch);
            int ack = 0x40 | (recording[ch] ? 0x20 : 0);
            s.sendFrame(ch, size[0], size[1], ack, playFrame(ch, size[0], size[1], playPos));
            playPos += (playCmd == 1 ? 1 : -1) << playSpeed;
            if (playPos < 0 || playPos >= PLAYBACK_FRAMES) {
                playCmd = 0;
                playPos = 0;
                s.send(20, 0, new byte[0]);
            }
        }
    }

    private byte[] playFrame(int ch, int width, int height, int n) {
        String key = ch + "/" + width + "x" + height + "/" + n;
        byte[] f = playFrames.get(key);
        if (f == null) {
            f = DeviceStandIn.encodeFrame(ch, width, height, n);
            playFrames.put(key, f);
        }
        return f;
    }

    private void putId(int ch, int id) {
        int at = OFFSET_SLAVE_ID + 4 * ch;
        for (int i = 0; i < 4; i++)
            settings[at + i] = (byte) (id >> (8 * i));
    }

    private static byte[] shorts(int... values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length);
        for (int v : values)
            b.putShort((short) v);
        return b.array();
    }

    private static String zeroEnded(byte[] raw) {
        int n = 0;
        while (n < raw.length && raw[n] != 0)
            n++;
        return new String(raw, 0, n);
    }

    private Phone findPhone(String regId) {
        for (Phone p : phones) {
            if (p.regId.equals(regId))
                return p;
        }
        return null;
    }

    private Phone removePhone(int id) {
        for (Iterator<Phone> it = phones.iterator(); it.hasNext();) {
            Phone p = it.next();
            if (p.id == id) {
                it.remove();
                return p;
            }
        }
        return null;
    }

    /** 0x0F: byte setting, byte 1, 12-byte name, short id length, id, 8-byte app id. */
    private void notification(Session s, ByteBuffer payload) {
        int setting = payload.get();
        payload.get();
        byte[] raw = new byte[12];
        payload.get(raw);
        String name = zeroEnded(raw);
        byte[] reg = new byte[payload.getShort()];
        payload.get(reg);
        String regId = new String(reg);
        raw = new byte[8];
        payload.get(raw);
        String appId = zeroEnded(raw);

        boolean pushOn = settings[OFFSET_PUSH_ENABLE] != 0;
        Phone phone = findPhone(regId);
        int result;
        switch (setting) {
            case 1:
                if (storageError) {
                    result = 2;
                } else if (phone == null && phones.size() >= PHONE_LIMIT) {
                    result = 1;
                } else {
                    if (phone == null) {
                        phones.add(new Phone(nextPhoneId++, name, regId, appId));
                    } else {
                        phone.name = name;
                        phone.appId = appId;
                    }
                    result = pushOn ? 0 : 3;
                }
                break;
            case 0:
                result = phone != null && phones.remove(phone) ? 0 : 1;
                break;
            default:
                if (phone != null)
                    result = pushOn ? 0 : 2;
                else
                    result = pushOn ? 1 : 3;
                break;
        }
        ByteBuffer b = ByteBuffer.allocate(4);
        b.put((byte) setting).put((byte) result).putShort((short) phones.size());
        s.send(0x800F, 0, b.array());
    }

    /** 0x17: short command (0 query, 1 add, 2 remove), address ending in a zero byte. */
    private void email(Session s, ByteBuffer payload) {
        int cmd = payload.getShort();
        byte[] raw = new byte[payload.remaining()];
        payload.get(raw);
        String address = zeroEnded(raw);
        int result;
        switch (cmd) {
            case 1:
                if (emails.contains(address)) {
                    result = 0;
                } else if (emails.size() >= EMAIL_LIMIT) {
                    result = 1;
                } else {
                    emails.add(address);
                    result = 0;
                }
                break;
            case 2:
                result = emails.remove(address) ? 0 : 1;
                break;
            default:
                result = emails.contains(address) ? 0 : 1;
                break;
        }
        s.send(0x8017, 0, shorts(cmd, result));
    }

    /** 0x10: short storage, short channel, short 0 first / 1 next page. */
    private void dateList(Session s, ByteBuffer payload) {
        int storage = payload.getShort();
        int ch = payload.getShort();
        boolean next = payload.getShort() != 0;
        if (!next || pages == null || pageType != 0x10 || pageChannel != ch) {
            TreeSet<Integer> dates = new TreeSet<Integer>();
            for (Recording r : recordings) {
                if (r.storage == storage && r.channel == ch)
                    dates.add(r.year * 10000 + r.month * 100 + r.day);
            }
            pages = new ArrayList<int[]>();
            for (int d : dates)
                pages.add(new int[] {d / 10000, d / 100 % 100, d % 100});
            startPages(0x10, ch, null);
        }
        int n = Math.min(PAGE, pages.size() - pagePos);
        ByteBuffer b = ByteBuffer.allocate(6 + 4 * n);
        b.putShort((short) ch).putShort((short) n).putShort((short) (pagePos + n < pages.size() ? 1 : 0));
        for (int i = 0; i < n; i++) {
            int[] d = pages.get(pagePos++);
            b.putShort((short) d[0]).put((byte) d[1]).put((byte) d[2]);
        }
        s.send(0x8010, 0, b.array());
    }

    /** 0x11: short storage, short channel, short year, byte month, byte day, short 0 / 1. */
    private void timeList(Session s, ByteBuffer payload) {
        int storage = payload.getShort();
        int ch = payload.getShort();
        int[] date = {payload.getShort(), payload.get(), payload.get()};
        boolean next = payload.getShort() != 0;
        if (!next || pages == null || pageType != 0x11 || pageChannel != ch
                || !Arrays.equals(pageDate, date)) {
            TreeSet<Integer> times = new TreeSet<Integer>();
            for (Recording r : recordings) {
                if (r.storage == storage && r.channel == ch && r.year == date[0] && r.month == date[1]
                        && r.day == date[2])
                    times.add(r.hour * 10000 + r.minute * 100 + r.second);
            }
            pages = new ArrayList<int[]>();
            for (int t : times)
                pages.add(new int[] {t / 10000, t / 100 % 100, t % 100});
            startPages(0x11, ch, date);
        }
        int n = Math.min(PAGE, pages.size() - pagePos);
        ByteBuffer b = ByteBuffer.allocate(10 + 4 * n);
        b.putShort((short) ch).putShort((short) date[0]).put((byte) date[1]).put((byte) date[2]);
        b.putShort((short) n).putShort((short) (pagePos + n < pages.size() ? 1 : 0));
        for (int i = 0; i < n; i++) {
            int[] t = pages.get(pagePos++);
            b.put((byte) t[0]).put((byte) t[1]).put((byte) t[2]).put((byte) 0);
        }
        s.send(0x8011, 0, b.array());
    }

    private void startPages(int type, int ch, int[] date) {
        pageType = type;
        pageChannel = ch;
        pageDate = date;
        pagePos = 0;
    }

    /** 0x12: short storage, short channel, short year, bytes month day hour minute second, 0. */
    private void setPlaybackFile(Session s, ByteBuffer payload) {
        int storage = payload.getShort();
        int ch = payload.getShort();
        int y = payload.getShort();
        int mo = payload.get(), d = payload.get(), h = payload.get(), mi = payload.get(), sec = payload.get();
        Recording file = null;
        for (Recording r : recordings) {
            if (r.storage == storage && r.channel == ch && r.year == y && r.month == mo && r.day == d
                    && r.hour == h && r.minute == mi && r.second == sec)
                file = r;
        }
        int result = file == null ? 1 : file.state;
        if (result == 0) {
            playFile = file;
            playCmd = 0;
            playPos = 0;
        }
        ByteBuffer b = ByteBuffer.allocate(14);
        b.putShort((short) storage).putShort((short) ch).putShort((short) y);
        b.put((byte) mo).put((byte) d).put((byte) h).put((byte) mi).put((byte) sec).put((byte) 0);
        b.putShort((short) result);
        s.send(0x8012, 0, b.array());
    }

    /** 0x13: byte command (0 stop, 1 play / forward, 2 reverse, 3 pause), byte speed 0, 1, 2. */
    private void playbackCommand(Session s, ByteBuffer payload) {
        int cmd = payload.get();
        int speed = payload.get();
        int result = 0;
        if (playFile == null || cmd < 0 || cmd > 3 || speed < 0 || speed > 2) {
            result = 1;
        } else if (cmd == 0) {
            playCmd = 0;
            playPos = 0;
        } else if (cmd == 3) {
            if (playCmd != 0)
                playCmd = 3;
        } else {
            if (playCmd == 0 && cmd == 2)
                playPos = PLAYBACK_FRAMES - 1;
            playCmd = cmd;
            playSpeed = speed;
        }
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putShort((short) result).put((byte) (playFile == null ? 0 : playFile.channel)).put((byte) cmd);
        s.send(0x8013, 0, b.array());
    }
}
