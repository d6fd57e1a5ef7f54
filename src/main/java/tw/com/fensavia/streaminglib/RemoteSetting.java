/*
 * Holds a device's remote settings decoded from a fixed binary block and turns user edits back
 * into a list of patch records. setBinarySetting copies the block into _settings and decodes it
 * into typed fields and enums: per-channel camera, motion and schedule data, plus global storage,
 * display, alarm, network and push values. It also clears every change mark. Each setter updates
 * its field and records the affected block offset in _modifyMap, and some also set a per-channel
 * flag. modifySettingbinary then turns those marks into big-endian records of offset, length and
 * data bytes, and empties the map. A block should be loaded before editing or encoding, since
 * several fields stay null until then.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteSetting {

	/*
	 * Setting Item Offset
	 */
	private interface Setting_Offset {

		/**
		 * Byte positions inside the settings block, used by setBinarySetting for absolute reads
		 * and by modifySettingbinary as record addresses; each _LEN is the byte count a record
		 * carries. OFFSET_SLAVE_ID holds the four channel ID positions, 4 bytes apart. Offsets
		 * that serve as case labels in modifySettingbinary must stay distinct compile-time
		 * constants.
		 */
		public int OFFSET_SLAVE_ID[] = { 12, 16, 20, 24 };
		public final int OFFSET_ID_LEN = 4;

		public final int OFFSET_MASTER_ID = 8;
		/**
		 * Four consecutive bytes: start hour, start minute, end hour, end minute, read and written
		 * in that order.
		 */
		public final int OFFSET_PUSH_TIME_PERIOD = 1992;
		public final int OFFSET_PUSH_TIME_PERIOD_LEN = 4;
		public final int OFFSET_MIN_PUSH_INTERVAL = 1996;
		public final int OFFSET_MIN_PUSH_INTERVAL_LEN = 1;
		public final int OFFSET_ENABLE_PUSH_NOTIFICATION = 1997;
		public final int OFFSET_ENABLE_PUSH_NOTIFICATION_LEN = 1;
		public final int OFFSET_SCREEN_POWER_SAVE_INTERVAL = 1815;
		public final int OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN = 1;
		public final int OFFSET_MOTION_ALARM_PERIOD = 2047;
		public final int OFFSET_MOTION_ALARM_PERIOD_LEN = 1;
		public final int OFFSET_LOST_LINK_ALARM_PERIOD = 2046;
		public final int OFFSET_LOST_LINK_ALARM_PERIOD_LEN = 1;
		public final int OFFSET_MAIN_STORAGE = 1164;
		public final int OFFSET_MAIN_STORAGE_LEN = 1;
		public final int OFFSET_LANGUAGE = 1153;
		public final int OFFSET_LANGUAGE_LEN = 1;
		public final int OFFSET_DISP_RSSI = 1168;
		public final int OFFSET_DISP_RSSI_LEN = 1;
		public final int OFFSET_DISP_DATE_TIME = 1170;
		public final int OFFSET_DISP_DATE_TIME_LEN = 1;
		public final int OFFSET_IDLE_DISPLAY_ACTION = 1161;
		public final int OFFSET_IDLE_DISPLAY_ACTION_LEN = 1;
		public final int OFFSET_IDLE_MODE_INTERVAL = 1167;
		public final int OFFSET_PIR_RECORDING_1 = 1322;
		public final int OFFSET_PIR_RECORDING_2 = 1323;
		public final int OFFSET_PIR_RECORDING_3 = 1324;
		public final int OFFSET_PIR_RECORDING_4 = 1325;

		public final int OFFSET_MODE2_SCHEDULE_RECORD = 1326;

		/**
		 * Five groups of five 6-byte items, 5 * 5 * 6 = 150 bytes, matching the _LEN. Item j of
		 * group g starts at 1826 + g * 30 + j * 6. The six constants that follow are byte
		 * positions inside one item.
		 */
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD = 1826;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN = 150;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP = 5;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP = 5;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN = 6;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ENABLE_TYPE = 0;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_DATE_INDEX = 1;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_HOUR = 2;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_MINUTE = 3;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_HOUR = 4;
		public final int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_MINUTE = 5;

		public final int OFFSET_RECORD_MODE = 1154;
		public final int OFFSET_RECORD_MODE_LEN = 1;
		public final int OFFSET_RECORD_DATE_TIME = 1158;
		public final int OFFSET_RECORD_DATE_TIME_LEN = 1;
		public final int OFFSET_RECORD_SCHEDULE = 1024;

		/**
		 * Four 4-byte channel entries (4 * 4 = 16 = OFFSET_PIP_LEN), with resolution at +1 and
		 * quality at +2; channel 2's quality byte sits at 1306 + 8 + 2 = 1316.
		 */
		public final int OFFSET_PIP = 1306;
		public final int OFFSET_PIP_LEN = 16;
		public final int OFFSET_PIP_CHANNEL_DATA_LEN = 4;
		public final int OFFSET_PIP_CHANNEL_DATA_RESOLUTION = 1;
		public final int OFFSET_PIP_CHANNEL_DATA_RESOLUTION_LEN = 1;
		public final int OFFSET_PIP_CHANNEL_DATA_QUALITY = 2;
		public final int OFFSET_PIP_CHANNEL_DATA_QUALITY_LEN = 1;

		/**
		 * Four 16-byte channel entries (4 * 16 = 64); the field constants are positions inside one
		 * entry. Channel 1's enable byte is at 1177 + 16 + 4 = 1197, and its area bytes start at
		 * 1177 + 16 + 8 = 1201.
		 */
		public final int OFFSET_MOTION_DETECTION = 1177;
		public final int OFFSET_MOTION_DETECTION_LEN = 64;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_CAMERA = 1;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_ROW_COLUMN = 2;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY = 3;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY_LEN = 1;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_ENABLE = 4;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_ENABLE_LEN = 1;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_PRE_TIME = 5;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_POST_TIME = 6;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION = 7;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION_LEN = 1;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_AREA = 8;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN = 8;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN = 16;
		public final int OFFSET_MOTION_DETECTION_CHANNEL_SET = 0;

		public final int OFFSET_LOST_LINK = 1159;
		public final int OFFSET_LOST_LINK_LEN = 1;
		public final int OFFSET_ALARM_PIR_DETECTION = 1165;
		public final int OFFSET_ALARM_MOTION_DETECTION = 1160;
		public final int OFFSET_ALARM_MOTION_DETECTION_LEN = 1;

		/**
		 * A mode byte, then four 4-byte IPv4 addresses stored as octets in dotted order, then a
		 * 12-byte security code.
		 */
		public final int OFFSET_NETWORK_DHCP_OR_STATIC_IP = 2015;
		public final int OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN = 1;
		public final int OFFSET_NETWORK_IP_ADDRESS = 2018;
		public final int OFFSET_NETWORK_IP_ADDRESS_LEN = 4;
		public final int OFFSET_NETWORK_NETWORK_SUBNET_MASK = 2022;
		public final int OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN = 4;
		public final int OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY = 2026;
		public final int OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN = 4;
		public final int OFFSET_NETWORK_NETWORK_DNS_SERVER = 2030;
		public final int OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN = 4;
		public final int OFFSET_NETWORK_NETWORK_SECURITY_CODE = 2034;
		public final int OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN = 12;

		/**
		 * One byte whose low four bits mark channels 0 to 3 as active, bit i for channel i.
		 */
		public final int OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG = 484;
		public final int OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN = 1;
	}

	/*
	 * Record Mode
	 */
	public static enum RecordSchedulerEnable {
		/**
		 * Ordinal order drives get(): Error is ordinal 0, so get(2) is Continuous_Recording. The
		 * wire code used by setBinarySetting comes from recordSchedulerEnableMap instead, where 0
		 * means Clear.
		 */
		Error, Clear, Continuous_Recording, Motion_Detection_Recording;

		/**
		 * values() builds a new array on every call, so the lookup table is cached once per enum.
		 */
		private static final RecordSchedulerEnable VALUES[] = values();

		/**
		 * Indexes VALUES directly and turns the out-of-bounds exception into Error, so get(-1),
		 * get(0) and get(4) all yield Error.
		 */
		static public RecordSchedulerEnable get(int value) {
			RecordSchedulerEnable result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Record Date Index
	 */
	public static enum RecordSchedulerDate {
		/**
		 * With get(), ordinal 1 is Mon_Fri. recordSchedulerDateMap maps wire value 0 to Mon_Fri,
		 * so the two lookups are one apart.
		 */
		Error, Mon_Fri, Mon_Sat, Sat_Sun, Sun, Mun, Tue, Wed, Thr, Fri, Sat, Everyday;

		private static final RecordSchedulerDate VALUES[] = values();

		/**
		 * Same ordinal lookup as the other enums; setBinarySetting does not call it and decodes
		 * dates through mapValue.
		 */
		static public RecordSchedulerDate get(int value) {
			RecordSchedulerDate result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Storage Status
	 */
	public static enum StorageStatus {
		/**
		 * setBinarySetting sets Enable_Without_Cycle for record-mode byte 0 and Enable_With_Cycle
		 * for 1, and Error for any other value. The storage that is not the main one gets Disable.
		 */
		Error, Disable, Enable_Without_Cycle, Enable_With_Cycle;

		private static final StorageStatus VALUES[] = values();

		static public StorageStatus get(int value) {
			StorageStatus result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Camera Resolution
	 */
	public static enum CameraResolution {
		/**
		 * Decoded by an explicit switch, not by get(): byte 0 is VGA and byte 1 is CIF, and
		 * encoding writes the same codes back.
		 */
		Error, VGA, CIF;

		private static final CameraResolution VALUES[] = values();

		static public CameraResolution get(int value) {
			CameraResolution result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Camera Quality
	 */
	public static enum CameraQuality {
		/**
		 * Wire codes differ from ordinals: byte 0 is HIGH, 1 is MIDDLE and 2 is LOW, in both
		 * decode and encode.
		 */
		Error, HIGH, MIDDLE, LOW;

		private static final CameraQuality VALUES[] = values();

		static public CameraQuality get(int value) {
			CameraQuality result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Motion Sensitivity
	 */
	public static enum MotionSensitivity {
		/**
		 * Built from two bytes. Enable 0 gives OFF. Enable 1 with sensitivity 0, 1 or 2 gives
		 * PIR_ON_OR_MOTION_HIGH, PIR_ON_OR_MOTION_LOW or PIR_ON.
		 */
		Error, OFF, PIR_ON, PIR_ON_OR_MOTION_LOW, PIR_ON_OR_MOTION_HIGH;

		private static final MotionSensitivity VALUES[] = values();

		static public MotionSensitivity get(int value) {
			MotionSensitivity result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Main Storage
	 */
	public static enum MainStorage {
		/**
		 * Wire order is the reverse of ordinal order: byte 0 is SD_Card and byte 1 is USB_Device.
		 */
		Error, USB_Device, SD_Card;

		private static final MainStorage VALUES[] = values();

		static public MainStorage get(int value) {
			MainStorage result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/**
	 * The wire value is the position in powerSavingMap, one less than the ordinal: 0 is
	 * Screen_Off_Acter_5_Minutes.
	 */
	public static enum PowerSaving {
		Error, Screen_Off_Acter_5_Minutes, Screen_Off_Acter_10_Minutes, Screen_Always_On;

		private static final PowerSaving VALUES[] = values();

		/**
		 * Same ordinal lookup as the other enums; decoding uses powerSavingMap through mapValue
		 * instead.
		 */
		static public PowerSaving get(int value) {
			PowerSaving result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/**
	 * The wire value is the position in idleDisplayMap, one less than the ordinal: 0 is
	 * Display_QUAD, 3 is Time_5_Sec_Intervals.
	 */
	public static enum IdleDisplay {
		Error, Display_QUAD, Display_Smart_QUAD, Time_10_Sec_Intervals, Time_5_Sec_Intervals;

		private static final IdleDisplay VALUES[] = values();

		static public IdleDisplay get(int value) {
			IdleDisplay result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/**
	 * The wire value is the position in languageMap. That map starts with English through Japanese
	 * only, so the later constants get a code only after updateLanguageList.
	 */
	public static enum Language {
		Error, English, French, Spnish, German, Simp_Ch, Trad_Ch, Japanese, Dutch, Danish, Italian, Polish, Russian, Swedish, Portuguese;

		private static final Language VALUES[] = values();

		static public Language get(int value) {
			Language result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/**
	 * Stored as an on/off byte at OFFSET_LOST_LINK plus a period byte of 5 or 10 seconds at
	 * OFFSET_LOST_LINK_ALARM_PERIOD.
	 */
	public static enum VideoLoss {
		Error, OFF, Time_5_sec, Time_10_sec;

		private static final VideoLoss VALUES[] = values();

		static public VideoLoss get(int value) {
			VideoLoss result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/**
	 * Stored like VideoLoss, as an on/off byte at OFFSET_ALARM_MOTION_DETECTION plus a period byte
	 * of 5 or 10 at OFFSET_MOTION_ALARM_PERIOD.
	 */
	public static enum MotionDetect {
		Error, OFF, Time_5_sec, Time_10_sec;

		private static final MotionDetect VALUES[] = values();

		static public MotionDetect get(int value) {
			MotionDetect result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/*
	 * Motion Record Time
	 */
	public static enum MotionRecordTime {
		/**
		 * Stored per channel as the stop-condition byte 30, 60 or 120; 120 still fits a signed
		 * byte.
		 */
		Error, Time_30_sec, Time_60_sec, Time_120_sec;

		private static final MotionRecordTime VALUES[] = values();

		static public MotionRecordTime get(int value) {
			MotionRecordTime result;
			try {
				result = VALUES[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				result = Error;
			}
			return result;
		}
	}

	/**
	 * Channel IDs decoded from OFFSET_SLAVE_ID with their byte order reversed; read-only, no
	 * setter marks them.
	 */
	private int[] channelId;

	/**
	 * Bit i of the active-flag byte; setChanelActive re-encodes all four entries into one byte.
	 */
	private boolean[] channelActive;

	/**
	 * One PIP map entry covers all four channels, so the parallel *Modify flags pick which
	 * channels modifySettingbinary emits. The flags are reset only by setBinarySetting, so once
	 * set a channel is re-sent whenever the PIP offset is marked again.
	 */
	private CameraResolution[] channelResolution;
	private boolean[] channelResolutionModify;

	private CameraQuality[] channelQuality;
	private boolean[] channelQualityModify;

	/**
	 * Per-channel sensitivity, with a flag that makes modifySettingbinary write the enable byte
	 * and, when enabled, the sensitivity byte.
	 */
	private MotionSensitivity[] channelMotionSensitivity;
	private boolean[] channelMotionSensitivityModify;

	/**
	 * Indexed [channel][row][column] as a 3x3 grid; true marks an active cell, packed into 9 bits
	 * on the wire.
	 */
	private boolean[][][] channelMotionArea;
	private boolean[] channelMotionAreaModify;

	/**
	 * Global value derived at load from channel 3's stop-condition byte; setMotionRecordTime
	 * writes its byte to all four channels.
	 */
	private MotionRecordTime motionRecordTime;
	/**
	 * Raw per-channel stop-condition bytes, written back unchanged when the matching flag is set.
	 */
	private byte[] channelStopCondition;
	private boolean[] channelStopConditionModify;

	private MotionDetect motionDetect;

	private VideoLoss videoLoss;

	private String TAG = "RemoteSetting";

	/**
	 * List position is the wire code. These lists translate schedule bytes to enums via mapValue,
	 * and back via indexOf.
	 */
	private ArrayList<RecordSchedulerEnable> recordSchedulerEnableMap = new ArrayList<RecordSchedulerEnable>();
	private ArrayList<RecordSchedulerDate> recordSchedulerDateMap = new ArrayList<RecordSchedulerDate>();

	/**
	 * Replaced in the constructor with five empty lists; index 4 holds the group stored first in
	 * the block.
	 */
	private ArrayList<ArrayList<RecordSchedulerItem>> recordSchedulerM3 = new ArrayList<ArrayList<RecordSchedulerItem>>();

	private MainStorage mainStorage;
	/**
	 * Only the storage chosen by mainStorage carries the record-mode status; the other is set to
	 * Disable at load.
	 */
	private StorageStatus USBStorageStatus;
	private StorageStatus SDCardStorageStatus;
	private boolean recordDateTime;
	private boolean displayDateTime;
	private boolean RSSI;
	private IdleDisplay idleDisplay;
	private Language language;
	private PowerSaving powerSaving;

	/**
	 * Position equals wire code for language, idle display and power saving. Setters other than
	 * setLanguage do not check membership.
	 */
	private ArrayList<Language> languageMap = new ArrayList<RemoteSetting.Language>();
	private ArrayList<IdleDisplay> idleDisplayMap = new ArrayList<RemoteSetting.IdleDisplay>();
	private ArrayList<PowerSaving> powerSavingMap = new ArrayList<RemoteSetting.PowerSaving>();

	// DHCP
	private boolean isStaticIp;
	/**
	 * Dotted-quad strings built at load; setters accept any string, which is parsed only when
	 * encoding.
	 */
	private String ipAddress;
	private String netMask;
	private String defaultGw;
	private String dnsServer;
	private String securityCode;

	/**
	 * Snapshot taken at load. modifySettingbinary sends a network record only when the current
	 * value differs, and this snapshot is not refreshed after sending.
	 */
	private boolean originalIsStaticIp;

	private String originalIpAddress;
	private String originalNetMask;
	private String originalDefaultGw;
	private String originalDnsServer;
	private String originalSecurityCode;

	// PUSH: Enable
	private boolean enablePushNotification;
	// PUSH: Minimum push interval
	private byte minPushInterval;
	// PUSH: Period time period
	private byte pushStartHour;
	/**
	 * Values as loaded; compared with the *New copies to decide whether the push period record is
	 * sent.
	 */
	private byte pushStartMinute;
	private byte pushEndHour;
	private byte pushEndMinute;
	//////////////////////////////////////////////

	private byte pushStartHourNew;
	private byte pushStartMinuteNew;
	private byte pushEndHourNew;
	private byte pushEndMinuteNew;

	/**
	 * Only type 3 makes setBinarySetting parse the schedule area; any other value leaves the
	 * schedule lists as they were.
	 */
	private int _schedulerType = 3;

	/**
	 * Key is a block offset, value its length. LinkedHashMap keeps first-insertion order, and
	 * re-putting a key keeps its place, so records come out in the order offsets were first
	 * marked.
	 */
	private LinkedHashMap<Integer, Integer> _modifyMap = new LinkedHashMap<Integer, Integer>();

	/**
	 * A copy of the last loaded block; updateLanguageList re-reads the language byte from it.
	 */
	private ByteBuffer _settings = ByteBuffer.allocate(2052);

	public RemoteSetting() {

		// Every per-channel array is sized for channels 0 to 3, matching the bounds checks in the
		// accessors. Enum arrays start as null entries until a block is decoded.
		channelId = new int[4];
		channelActive = new boolean[4];

		channelResolution = new CameraResolution[4];
		channelResolutionModify = new boolean[4];

		channelQuality = new CameraQuality[4];
		channelQualityModify = new boolean[4];

		channelMotionSensitivity = new MotionSensitivity[4];
		channelMotionSensitivityModify = new boolean[4];

		channelMotionArea = new boolean[4][3][3];
		channelMotionAreaModify = new boolean[4];

		channelStopCondition = new byte[4];
		channelStopConditionModify = new boolean[4];

		motionRecordTime = RemoteSetting.MotionRecordTime.Error;

		motionDetect = RemoteSetting.MotionDetect.Error;

		videoLoss = RemoteSetting.VideoLoss.Error;

		// Insertion order here defines the wire codes: 0 Clear, 1 Continuous_Recording, 2
		// Motion_Detection_Recording.
		recordSchedulerEnableMap.add(RemoteSetting.RecordSchedulerEnable.Clear);
		recordSchedulerEnableMap.add(RemoteSetting.RecordSchedulerEnable.Continuous_Recording);
		recordSchedulerEnableMap.add(RemoteSetting.RecordSchedulerEnable.Motion_Detection_Recording);

		// Date codes 0 to 10 map to Mon_Fri through Everyday in this order.
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Mon_Fri);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Mon_Sat);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Sat_Sun);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Sun);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Mun);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Tue);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Wed);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Thr);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Fri);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Sat);
		recordSchedulerDateMap.add(RemoteSetting.RecordSchedulerDate.Everyday);

		// Language codes 0 to 6 only, until updateLanguageList replaces the list.
		languageMap.add(Language.English);
		languageMap.add(Language.French);
		languageMap.add(Language.Spnish);
		languageMap.add(Language.German);
		languageMap.add(Language.Simp_Ch);
		languageMap.add(Language.Trad_Ch);
		languageMap.add(Language.Japanese);

		idleDisplayMap.add(IdleDisplay.Display_QUAD);
		idleDisplayMap.add(IdleDisplay.Display_Smart_QUAD);
		idleDisplayMap.add(IdleDisplay.Time_10_Sec_Intervals);
		idleDisplayMap.add(IdleDisplay.Time_5_Sec_Intervals);

		powerSavingMap.add(PowerSaving.Screen_Off_Acter_5_Minutes);
		powerSavingMap.add(PowerSaving.Screen_Off_Acter_10_Minutes);
		powerSavingMap.add(PowerSaving.Screen_Always_On);

		recordSchedulerM3 = new ArrayList<ArrayList<RecordSchedulerItem>>();

		// four channel schedules plus the all-channels schedule at index 4
		for (int i = 0; i < 5; i++) {
			ArrayList<RecordSchedulerItem> schedule = new ArrayList<RecordSchedulerItem>();
			recordSchedulerM3.add(schedule);
		}

	}

	/**
	 * Affects only the next setBinarySetting call and marks nothing as modified.
	 */
	public void setRecordSchedulerType(int schedulerType) {
		_schedulerType = schedulerType;
	}

	public int getRecordSchedulerType() {
		return _schedulerType;
	}

	/**
	 * Copies the source's remaining bytes into _settings, which advances the source's position,
	 * then decodes every field. The source may hold at most 2052 bytes, or put throws
	 * BufferOverflowException. It needs at least 2048, since the highest absolute read is offset
	 * 2047 and reads past the flipped limit throw IndexOutOfBoundsException. Decoding switches
	 * leave a field unchanged for byte values they do not list.
	 */
	public void setBinarySetting(ByteBuffer settings) {

		// Overwritten by each channel's stop byte in the loop, so the global record time below
		// follows channel 3.
		byte motionRecordTimeValue = 30;

		// clear resets the position so a reload overwrites from offset 0, and flip then sets the
		// limit to the number of bytes copied.
		_settings.clear();
		_settings.put(settings);
		_settings.flip();

		_modified = false;
		// Clearing the marks and channel flags makes the loaded state the baseline, so isModifiy
		// returns false right after a load.
		_modifyMap.clear();
		for (int channel = 0; channel < 4; channel++) {
			channelResolutionModify[channel] = false;
			channelQualityModify[channel] = false;
			channelStopConditionModify[channel] = false;
			channelMotionSensitivityModify[channel] = false;
			channelMotionAreaModify[channel] = false;
		}

		// Low four bits flag channels active; for example 0x05 marks channels 0 and 2.
		byte activityMask = _settings.get(Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG);

		for (int i = 0; i < 4; i++) {

			byte[] mask_3 = new byte[3];

			int mask = 1 << i;
			if ((activityMask & mask) != 0)
				channelActive[i] = true;
			else
				channelActive[i] = false;

			// getInt reads big-endian, the default order of ByteBuffer.allocate, and the next line
			// reverses the bytes. Bytes 01 02 03 04 read as 0x01020304 and become 0x04030201. >>>
			// on the top byte avoids sign extension.
			int channedIdTemp = _settings.getInt(Setting_Offset.OFFSET_SLAVE_ID[i]);
			channelId[i] = ((channedIdTemp & 0xff) << 24) + ((channedIdTemp & 0xff00) << 8) + ((channedIdTemp & 0xff0000) >> 8) + ((channedIdTemp & 0xff000000) >>> 24);

			// -- Resolution / Quality
			// -- -- resolution == 1byte (Offset + 1)
			// -- -- quality == 1byte (Offset + 2)
			byte resolution = _settings.get(i * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_PIP + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION);
			byte quality = _settings.get(i * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_PIP + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY);

			// A resolution or quality byte outside the listed codes keeps the previous entry,
			// which is null before the first load.
			switch (resolution) {
			case 0:
				channelResolution[i] = CameraResolution.VGA;
				break;
			case 1:
				channelResolution[i] = CameraResolution.CIF;
				break;

			}
			switch (quality) {
			case 0:
				channelQuality[i] = CameraQuality.HIGH;
				break;
			case 1:
				channelQuality[i] = CameraQuality.MIDDLE;
				break;
			case 2:
				channelQuality[i] = CameraQuality.LOW;
				break;

			}

			// --- Motion Detect
			// ----- enable == 1byte (Offset + 4)
			// ----- time == 1byte (Offset + 7)
			// ----- region == 8byte (Offset + 8)
			// ----- sensitivity == 1byte (Offset + 3)
			byte motionEnable = _settings.get(i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE);
			byte motionSensivity = _settings.get(i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY);

			// An enable byte other than 0 or 1, or a sensitivity above 2, leaves the channel's
			// entry unchanged.
			switch (motionEnable) {
			case 0:
				channelMotionSensitivity[i] = MotionSensitivity.OFF;
				break;
			case 1:
				switch (motionSensivity) {
				case 0:
					channelMotionSensitivity[i] = MotionSensitivity.PIR_ON_OR_MOTION_HIGH;
					break;
				case 1:
					channelMotionSensitivity[i] = MotionSensitivity.PIR_ON_OR_MOTION_LOW;
					break;
				case 2:
					channelMotionSensitivity[i] = MotionSensitivity.PIR_ON;
					break;

				}
				break;

			}

			// Only the first two of the eight area bytes carry the nine grid bits.
			byte region1 = _settings.get(i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA + 0);
			byte region2 = _settings.get(i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA + 1);

			// Row 0 is bits 7 to 5 of the first byte, row 1 bits 4 to 2, and row 2 bits 1 to 0
			// plus bit 7 of the second byte. The bytes are signed, but & 7 keeps only three bits.
			// With first byte 0xA5 and second 0x80, rows become 101, 001 and 011.
			mask_3[0] = (byte) ((region1 >> 5) & 7);
			mask_3[1] = (byte) ((region1 >> 2) & 7);
			mask_3[2] = (byte) ((((region1 << 1) | ((region2 >> 7) & 1))) & 7);

			for (int rows = 0; rows < 3; rows++) {
				// The highest bit of each 3-bit row is column 0, hence the 2 - columns index. Row
				// mask 101 sets columns 0 and 2.
				for (int columns = 2; columns >= 0; columns--) {
					mask = 1 << columns;
					if ((mask_3[rows] & mask) != 0)
						channelMotionArea[i][rows][2 - columns] = true;
					else
						channelMotionArea[i][rows][2 - columns] = false;
				}
			}

			motionRecordTimeValue = _settings
					.get(i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION);

			channelStopCondition[i] = motionRecordTimeValue;

		}

		// Schedule bytes are parsed only for scheduler type 3.
		switch (_schedulerType) {
		case 3:
			for (int i = 0; i < 5; i++) {
				int listIndex = i;

				// Block group 0 is stored in list 4 and group k in list k - 1, matching the order
				// in which modifySettingbinary writes them.
				if (listIndex == 0)
					listIndex = 4;
				else
					listIndex = listIndex - 1;

				recordSchedulerM3.get(listIndex).clear();

				for (int j = 0; j < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; j++) {

					// Group i starts i * 5 * 6 = i * 30 bytes in. For example, group 2 item 3
					// starts at 1826 + 60 + 18 = 1904 and lands in list 1.
					int numberPos = Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD + i * Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP * Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN;
					numberPos = numberPos + j * Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN;

					// Bytes are signed. Enable and date codes go through mapValue, so negative or
					// too-large codes become Error. Hours and minutes are passed on raw, so 0xFF
					// arrives as -1.
					int recordEnableIndex = _settings.get(numberPos + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ENABLE_TYPE);
					int recordDate = _settings.get(numberPos + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_DATE_INDEX);
					int recordStartHour = _settings.get(numberPos + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_HOUR);
					int recordStartMinute = _settings.get(numberPos + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_MINUTE);
					int recordEndHour = _settings.get(numberPos + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_HOUR);
					int recordEndMinute = _settings.get(numberPos + Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_MINUTE);

					RecordSchedulerItem recordSchedulerItem = new RecordSchedulerItem();
					recordSchedulerItem.setRecordEnableMode(mapValue(recordSchedulerEnableMap, recordEnableIndex, RecordSchedulerEnable.Error));
					recordSchedulerItem.setRecordDateIndex(mapValue(recordSchedulerDateMap, recordDate, RecordSchedulerDate.Error));
					recordSchedulerItem.setStartTime(recordStartHour, recordStartMinute);
					recordSchedulerItem.setEndTime(recordEndHour, recordEndMinute);

					recordSchedulerM3.get(listIndex).add(recordSchedulerItem);

				}

			}
			break;
		}

		// Uses the last channel's stop byte. A byte other than 30, 60 or 120 keeps the previous
		// value, which is Error before the first load.
		switch (motionRecordTimeValue) {
		case 30:
			motionRecordTime = MotionRecordTime.Time_30_sec;
			break;
		case 60:
			motionRecordTime = MotionRecordTime.Time_60_sec;
			break;
		case 120:
			motionRecordTime = MotionRecordTime.Time_120_sec;
			break;

		}

		// Stays Error for a record-mode byte other than 0 or 1.
		StorageStatus recordStorage = StorageStatus.Error;
		byte mainStorage = _settings.get(Setting_Offset.OFFSET_MAIN_STORAGE);
		byte recordMode = _settings.get(Setting_Offset.OFFSET_RECORD_MODE);

		switch (recordMode) {
		case 0:
			recordStorage = RemoteSetting.StorageStatus.Enable_Without_Cycle;
			break;
		case 1:
			recordStorage = RemoteSetting.StorageStatus.Enable_With_Cycle;
			break;
		}

		// A main-storage byte other than 0 or 1 leaves mainStorage and both storage statuses
		// unchanged.
		switch (mainStorage) {
		case 0:
			this.mainStorage = RemoteSetting.MainStorage.SD_Card;
			USBStorageStatus = RemoteSetting.StorageStatus.Disable;
			SDCardStorageStatus = recordStorage;
			break;
		case 1:
			this.mainStorage = RemoteSetting.MainStorage.USB_Device;
			USBStorageStatus = recordStorage;
			SDCardStorageStatus = RemoteSetting.StorageStatus.Disable;
			break;
		}

		byte key = _settings.get(Setting_Offset.OFFSET_LOST_LINK);
		byte value = _settings.get(Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD);

		// Off is key 0. On needs key 1 with period 5 or 10; any other pairing keeps the previous
		// value, which is Error before the first load.
		switch (key) {
		case 0:
			videoLoss = VideoLoss.OFF;
			break;
		case 1:
			switch (value) {
			case 5:
				videoLoss = VideoLoss.Time_5_sec;
				break;
			case 10:
				videoLoss = VideoLoss.Time_10_sec;

				break;
			}
			break;
		}

		key = _settings.get(Setting_Offset.OFFSET_ALARM_MOTION_DETECTION);
		value = _settings.get(Setting_Offset.OFFSET_MOTION_ALARM_PERIOD);

		switch (key) {
		case 0:
			motionDetect = MotionDetect.OFF;
			break;
		case 1:
			switch (value) {
			case 5:
				motionDetect = MotionDetect.Time_5_sec;
				break;
			case 10:
				motionDetect = MotionDetect.Time_10_sec;

				break;
			}
			break;
		}

		// A byte at or above 0x80 is negative, and any value past the list's end also falls back
		// to Error.
		key = _settings.get(Setting_Offset.OFFSET_LANGUAGE);
		language = mapValue(languageMap, key, Language.Error);

		key = _settings.get(Setting_Offset.OFFSET_DISP_RSSI);

		// A byte other than 0 or 1 keeps the previous flag, which is false before the first load;
		// the same applies to the two switches below.
		switch (key) {
		case 0:
			RSSI = false;
			break;
		case 1:
			RSSI = true;
			break;
		}

		key = _settings.get(Setting_Offset.OFFSET_RECORD_DATE_TIME);

		switch (key) {
		case 0:
			recordDateTime = false;
			break;
		case 1:
			recordDateTime = true;
			break;
		}

		key = _settings.get(Setting_Offset.OFFSET_DISP_DATE_TIME);

		switch (key) {
		case 0:
			displayDateTime = false;
			break;
		case 1:
			displayDateTime = true;
			break;
		}

		key = _settings.get(Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION);
		byte interval = _settings.get(Setting_Offset.OFFSET_IDLE_MODE_INTERVAL);

		// Codes 0 to 3 map through idleDisplayMap; anything else gives Error.
		idleDisplay = mapValue(idleDisplayMap, key, IdleDisplay.Error);

		// getPowerSaving
		key = _settings.get(Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL);
		powerSaving = mapValue(powerSavingMap, key, PowerSaving.Error);

		// Network
		key = _settings.get(Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP);

		byte[] octs = new byte[4];
		char[] code = new char[Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN + 1];
		int codeLength = 0;

		// Any non-zero mode byte counts as static addressing.
		if (key == 0) {
			isStaticIp = false;
		} else {
			isStaticIp = true;
		}

		// Each network value is snapshotted right after decoding so modifySettingbinary can detect
		// changes.
		originalIsStaticIp = isStaticIp;

		// IP Address
		for (int i = 0; i < 4; i++) {
			octs[i] = _settings.get(i + Setting_Offset.OFFSET_NETWORK_IP_ADDRESS);
		}

		// & 0xFF turns each signed octet into 0 to 255, so byte 0xC0 prints as 192, not -64.
		ipAddress = String.format("%d.%d.%d.%d", octs[0] & 0xFF, octs[1] & 0xFF, octs[2] & 0xFF, octs[3] & 0xFF);

		originalIpAddress = new String(ipAddress);

		// Subnet Mask
		for (int i = 0; i < 4; i++) {
			octs[i] = _settings.get(i + Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK);
		}

		netMask = String.format("%d.%d.%d.%d", octs[0] & 0xFF, octs[1] & 0xFF, octs[2] & 0xFF, octs[3] & 0xFF);

		originalNetMask = new String(netMask);

		// Default Gateway
		for (int i = 0; i < 4; i++) {
			octs[i] = _settings.get(i + Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY);
		}

		defaultGw = String.format("%d.%d.%d.%d", octs[0] & 0xFF, octs[1] & 0xFF, octs[2] & 0xFF, octs[3] & 0xFF);

		originalDefaultGw = new String(defaultGw);

		// DNS Server
		for (int i = 0; i < 4; i++) {
			octs[i] = _settings.get(i + Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER);
		}

		dnsServer = String.format("%d.%d.%d.%d", octs[0] & 0xFF, octs[1] & 0xFF, octs[2] & 0xFF, octs[3] & 0xFF);

		originalDnsServer = new String(dnsServer);

		// Security Code
		for (int i = 0; i < Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN; i++) {
			code[i] = (char) _settings.get(i + Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE);

			// an unset (0xFF) byte sign-extends to '\uffff'
			if (code[i] == '\uffff')
				code[i] = 0;
			else {
				// codeLength counts the non-zero, non-0xFF bytes, and copyValueOf keeps that many
				// characters from the front. Bytes 'a' 'b' 'c' followed by 0xFF padding give
				// "abc".
				if (code[i] != 0)
					codeLength++;
			}

		}

		securityCode = String.copyValueOf(code, 0, codeLength);

		originalSecurityCode = new String(securityCode);

		// Push Notification
		key = _settings.get(Setting_Offset.OFFSET_ENABLE_PUSH_NOTIFICATION);

		byte[] timeArray = new byte[Setting_Offset.OFFSET_PUSH_TIME_PERIOD_LEN];
		int timeByteIndex = Setting_Offset.OFFSET_PUSH_TIME_PERIOD;

		// Taken raw here, without the 1 to 30 range check that setMinPushInterval applies.
		interval = _settings.get(Setting_Offset.OFFSET_MIN_PUSH_INTERVAL);

		if (key == 0) {
			enablePushNotification = false;
		} else {
			enablePushNotification = true;
		}

		minPushInterval = interval;

		for (int i = 0; i < Setting_Offset.OFFSET_PUSH_TIME_PERIOD_LEN; i++) {
			timeArray[i] = _settings.get(i + timeByteIndex);
		}

		// Setting both copies makes them equal, so no push period record is sent until
		// setPushTimePeriod changes one of them.
		pushStartHour = pushStartHourNew = timeArray[0];
		pushStartMinute = pushStartMinuteNew = timeArray[1];
		pushEndHour = pushEndHourNew = timeArray[2];
		pushEndMinute = pushEndMinuteNew = timeArray[3];

	}

	private boolean _modified;

	/**
	 * Bounds-checked list lookup. With the seven-entry initial languageMap, index 7 or -1 returns
	 * the fallback, while index 2 returns Spnish.
	 */
	private static <T> T mapValue(ArrayList<T> map, int index, T fallback) {
		if ((index < 0) || (index >= map.size()))
			return fallback;
		return map.get(index);
	}

	/*
	 * Modify related function
	 */
	public boolean isModifiy() {
		// True while any offset is marked; a load or modifySettingbinary clears the marks.
		return !_modifyMap.isEmpty();

	}

	private ByteBuffer binarySetting() {
		return _settings;
	}

	/**
	 * Encodes every marked offset as a record: a 2-byte offset, a 2-byte length and the data
	 * bytes, all big-endian. Returns a flipped buffer, ready for reading, whose limit is the
	 * number of bytes written, or 0 when nothing was marked. Marks are consumed, so a second call
	 * with no new edits returns an empty buffer.
	 */
	public ByteBuffer modifySettingbinary() {

		ByteBuffer modifyBinary = ByteBuffer.allocate(2072)
				.order(ByteOrder.BIG_ENDIAN);
		LinkedHashMap<Integer, Integer> pendingMap = new LinkedHashMap<Integer, Integer>();

		if (!_modifyMap.isEmpty()) {

			Log.d("Remote Setting", "modifySettingbinary");

			// The marks are copied and cleared before encoding, so they are consumed even if
			// encoding an entry throws.
			pendingMap.putAll(_modifyMap);

			_modifyMap.clear();

			for (Map.Entry<Integer, Integer> entry : pendingMap.entrySet()) {
				int offset = entry.getKey();
				// The stored length is only logged; each case decides its own payload size.
				int len = entry.getValue();

				// Reset for each entry. The alarm-period cases rely on 0 here to mean nothing to
				// send.
				byte modifyCode = 0;
				byte modifyData = 0;

				Log.d("Remote Setting", "Offset " + offset + " len " + len);

				switch (offset) {
				case Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG:
					// With channels 0 and 3 active this writes 01 E4 00 01 09, since 484 is
					// 0x01E4.
					modifyBinary.putShort((short) Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN);

					for (int i = 0; i < 4; i++) {
						if (channelActive[i])
							modifyCode |= (1 << i);
					}

					modifyBinary.put(modifyCode);
					break;
				case Setting_Offset.OFFSET_LOST_LINK:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_LOST_LINK);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_LOST_LINK_LEN);

					// Any state other than OFF, Error included, writes 1.
					if (videoLoss == VideoLoss.OFF)
						modifyCode = 0;
					else
						modifyCode = 1;

					modifyBinary.put(modifyCode);
					break;
				case Setting_Offset.OFFSET_ALARM_MOTION_DETECTION:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_ALARM_MOTION_DETECTION);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_ALARM_MOTION_DETECTION_LEN);

					if (motionDetect == MotionDetect.OFF)
						modifyCode = 0;
					else
						modifyCode = 1;

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_RECORD_MODE:

					modifyBinary.putShort((short) Setting_Offset.OFFSET_RECORD_MODE);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_RECORD_MODE_LEN);

					// mainStorage must be non-null here, since a switch on a null enum throws
					// NullPointerException. A Disable or Error status leaves code 0.
					switch (mainStorage) {
					case SD_Card:

						switch (SDCardStorageStatus) {
						case Enable_With_Cycle:
							modifyCode = 1;
							break;
						case Enable_Without_Cycle:
							modifyCode = 0;
							break;
						}
						break;

					case USB_Device:
						switch (USBStorageStatus) {
						case Enable_With_Cycle:
							modifyCode = 1;
							break;
						case Enable_Without_Cycle:
							modifyCode = 0;
							break;
						}
						break;
					}

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_LANGUAGE:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_LANGUAGE);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_LANGUAGE_LEN);

					// setLanguage only admits listed languages, but updateLanguageList can leave
					// language as Error. Then indexOf returns -1, which is written as 0xFF.
					modifyCode = (byte) languageMap.indexOf(language);

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_DISP_RSSI:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_RSSI);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_RSSI_LEN);

					if (RSSI)
						modifyCode = 1;
					else
						modifyCode = 0;

					modifyBinary.put(modifyCode);
					break;
				case Setting_Offset.OFFSET_RECORD_DATE_TIME:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_RECORD_DATE_TIME);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_RECORD_DATE_TIME_LEN);

					if (recordDateTime)
						modifyCode = 1;
					else
						modifyCode = 0;

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_DISP_DATE_TIME:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_DATE_TIME);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_DATE_TIME_LEN);

					if (displayDateTime)
						modifyCode = 1;
					else
						modifyCode = 0;

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION_LEN);

					// idleDisplay is set without a membership check, so Error or an unlisted value
					// writes 0xFF; the same holds for power saving below.
					modifyCode = (byte) idleDisplayMap.indexOf(idleDisplay);

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN);

					modifyCode = (byte) powerSavingMap.indexOf(powerSaving);

					modifyBinary.put(modifyCode);

					break;
				case Setting_Offset.OFFSET_PIP:

					// Each flagged channel gets its own 1-byte record at that channel's address.
					// Channel 1 set to LOW gives offset 1306 + 4 + 2 = 1312, length 1, data 2.
					for (int i = 0; i < 4; i++) {
						if (channelResolutionModify[i]) {
							modifyBinary.putShort((short) ((i * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_PIP) + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION_LEN);

							switch (channelResolution[i]) {
							case CIF:
								modifyData = 1;
								break;
							case VGA:
								modifyData = 0;
								break;

							}
							modifyBinary.put(modifyData);

						}

						modifyData = 0;

						if (channelQualityModify[i]) {
							modifyBinary.putShort((short) ((i * Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_PIP) + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY_LEN);

							switch (channelQuality[i]) {
							case HIGH:
								modifyData = 0;
								break;
							case MIDDLE:
								modifyData = 1;
								break;
							case LOW:
								modifyData = 2;
								break;

							}
							modifyBinary.put(modifyData);
						}

					}
					break;
				case Setting_Offset.OFFSET_MOTION_DETECTION:

					for (int i = 0; i < 4; i++) {
						// An enable record comes first; when enabled, a second record carries the
						// sensitivity code. Channel 0 set to PIR_ON gives (1181, 1, 1) then (1180,
						// 1, 2).
						if (channelMotionSensitivityModify[i]) {
							modifyBinary.putShort((short) (i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION
									+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE_LEN);

							switch (channelMotionSensitivity[i]) {
							case OFF:
								modifyData = 0;
								break;
							case PIR_ON:
								modifyData = 1;
								modifyCode = 2;
								break;
							case PIR_ON_OR_MOTION_HIGH:
								modifyData = 1;
								modifyCode = 0;
								break;
							case PIR_ON_OR_MOTION_LOW:
								modifyData = 1;
								modifyCode = 1;
								break;

							}
							modifyBinary.put(modifyData);

							if (modifyData == 1) {
								modifyBinary.putShort((short) (i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION
										+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY));
								modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY_LEN);
								modifyBinary.put(modifyCode);
							}

						}

						if (channelMotionAreaModify[i]) {
							modifyBinary.putShort((short) (i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION
									+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN);

							modifyData = 0;
							modifyCode = 0;

							// Cell index rows * 3 + columns. Cells 0 to 7 fill bits 7 to 0 of the
							// first byte, and cell 8 sets 0x80 of the second, mirroring the
							// decode. Only the top-left and bottom-right cells give 0x80, 0x80,
							// then six zero bytes.
							for (int rows = 0; rows < 3; rows++) {
								for (int columns = 0; columns < 3; columns++) {

									if ((rows == 2) && (columns == 2)) {
										if (channelMotionArea[i][rows][columns])
											modifyCode |= 0x80;
									} else {
										if (channelMotionArea[i][rows][columns])
											modifyData |= (1 << (7 - (rows * 3 + columns)));
									}

								}
							}
							modifyBinary.put(modifyData);
							modifyBinary.put(modifyCode);

							// pad the remaining area bytes with zero
							modifyData = 0;
							for (int areaByte = 2; areaByte < Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN; areaByte++) {
								modifyBinary.put(modifyData);
							}

						}

						if (channelStopConditionModify[i]) {
							modifyBinary.putShort((short) (i * Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION
									+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION));
							modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION_LEN);

							// The raw byte set at load or by setMotionRecordTime is sent
							// unchanged.
							modifyData = channelStopCondition[i];

							modifyBinary.put(modifyData);
						}

					}
					break;
				case Setting_Offset.OFFSET_MOTION_ALARM_PERIOD:
					// OFF or Error leaves modifyCode at 0, so no record is written. Time_10_sec
					// writes 07 FF 00 01 0A, since 2047 is 0x07FF. The on/off byte is a separate
					// entry.
					switch (motionDetect) {
					case OFF:
						break;
					case Time_5_sec:
						modifyCode = 5;
						break;
					case Time_10_sec:
						modifyCode = 10;
						break;
					}

					if (modifyCode > 0) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_ALARM_PERIOD);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_MOTION_ALARM_PERIOD_LEN);

						modifyBinary.put(modifyCode);
					}
					break;
				case Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD:
					// Same scheme as the motion period: only Time_5_sec or Time_10_sec produce a
					// record at offset 2046.
					switch (videoLoss) {
					case OFF:
						break;
					case Time_5_sec:
						modifyCode = 5;
						break;
					case Time_10_sec:
						modifyCode = 10;
						break;
					}

					if (modifyCode > 0) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD_LEN);

						modifyBinary.put(modifyCode);
					}
					break;
				case Setting_Offset.OFFSET_MAIN_STORAGE: {

					modifyBinary.putShort((short) Setting_Offset.OFFSET_MAIN_STORAGE);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_MAIN_STORAGE_LEN);

					// A null mainStorage throws here as well; SD_Card writes 0 and USB_Device
					// writes 1.
					switch (mainStorage) {
					case SD_Card:
						modifyCode = 0;
						break;
					case USB_Device:
						modifyCode = 1;
						break;
					}

					modifyBinary.put(modifyCode);
				}
					break;
				case Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD: {
					ByteBuffer channelSchedule = ByteBuffer.allocate(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN).order(ByteOrder.BIG_ENDIAN);

					// The record carries all 150 bytes: the five items of list 4 first, then five
					// items of each channel list 0 to 3, the order setBinarySetting reads the
					// groups in. Each list must hold at least five items, or get throws
					// IndexOutOfBoundsException; items past the fifth are not sent.
					modifyBinary.putShort((short) Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);

					for (int j = 0; j < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; j++) {

						RecordSchedulerItem recordSchedulerItem = recordSchedulerM3.get(4).get(j);

						// A mode or date not present in the mapping lists gives indexOf -1,
						// written as 0xFF.
						modifyBinary.put((byte) recordSchedulerEnableMap.indexOf(recordSchedulerItem.recordEnableMode()));
						modifyBinary.put((byte) recordSchedulerDateMap.indexOf(recordSchedulerItem.recordDateIndex()));

						// Hours and minutes are narrowed to a byte, so values above 127 keep only
						// their low 8 bits.
						modifyBinary.put((byte) recordSchedulerItem.recordStartHour());
						modifyBinary.put((byte) recordSchedulerItem.recordStartMinute());
						modifyBinary.put((byte) recordSchedulerItem.recordEndHour());
						modifyBinary.put((byte) recordSchedulerItem.recordEndMinute());

					}

					for (int n = 0; n < 4; n++) {
						for (int j = 0; j < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; j++) {

							RecordSchedulerItem recordSchedulerItem = recordSchedulerM3.get(n).get(j);

							modifyBinary.put((byte) recordSchedulerEnableMap.indexOf(recordSchedulerItem.recordEnableMode()));
							modifyBinary.put((byte) recordSchedulerDateMap.indexOf(recordSchedulerItem.recordDateIndex()));

							modifyBinary.put((byte) recordSchedulerItem.recordStartHour());
							modifyBinary.put((byte) recordSchedulerItem.recordStartMinute());
							modifyBinary.put((byte) recordSchedulerItem.recordEndHour());
							modifyBinary.put((byte) recordSchedulerItem.recordEndMinute());

						}
					}

					channelSchedule.flip();
					modifyBinary.put(channelSchedule);
				}
					break;

				case Setting_Offset.OFFSET_MIN_PUSH_INTERVAL:

					modifyBinary.putShort((short) Setting_Offset.OFFSET_MIN_PUSH_INTERVAL);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_MIN_PUSH_INTERVAL_LEN);

					// Sent as stored, already kept in the 1 to 30 range by the setter.
					modifyData = minPushInterval;

					modifyBinary.put(modifyData);
					break;
				case Setting_Offset.OFFSET_PUSH_TIME_PERIOD:

					// Sent only when at least one of the four edited values differs from the
					// loaded ones.
					if ((pushStartHour != pushStartHourNew) || (pushStartMinute != pushStartMinuteNew) || (pushEndHour != pushEndHourNew) || (pushEndMinute != pushEndMinuteNew)) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_PUSH_TIME_PERIOD);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_PUSH_TIME_PERIOD_LEN);

						modifyBinary.put(pushStartHourNew);
						modifyBinary.put(pushStartMinuteNew);
						modifyBinary.put(pushEndHourNew);
						modifyBinary.put(pushEndMinuteNew);
					}
					break;
				case Setting_Offset.OFFSET_ENABLE_PUSH_NOTIFICATION:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_ENABLE_PUSH_NOTIFICATION);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_ENABLE_PUSH_NOTIFICATION_LEN);

					if (enablePushNotification)
						modifyData = 1;
					else
						modifyData = 0;

					modifyBinary.put(modifyData);
					break;
				case Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP:
					// Sent only when the mode differs from the one loaded.
					if (originalIsStaticIp != isStaticIp) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN);

						if (isStaticIp) {
							modifyBinary.put((byte) 0x01);
						} else {
							modifyBinary.put((byte) 0x00);
						}
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_IP_ADDRESS:
					if (!originalIpAddress.equals(ipAddress) && isStaticIp) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_IP_ADDRESS);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_IP_ADDRESS_LEN);

						String[] num = ipAddress.split("\\.");
						for (int i = 0; i < 4; i++) {
							modifyBinary.put((byte) Integer.parseInt(num[i].trim()));

						}
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK:
					if (!originalNetMask.equals(netMask) && isStaticIp) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN);

						// Same conversion as the IP address, without trimming, so a space around a
						// part throws NumberFormatException.
						String[] num = netMask.split("\\.");
						for (int i = 0; i < 4; i++) {
							modifyBinary.put((byte) Integer.parseInt(num[i]));

						}
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY:
					if (!originalDefaultGw.equals(defaultGw) && isStaticIp) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN);

						String[] num = defaultGw.split("\\.");
						for (int i = 0; i < 4; i++) {
							modifyBinary.put((byte) Integer.parseInt(num[i]));

						}
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER:
					if (!originalDnsServer.equals(dnsServer) && isStaticIp) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN);

						String[] num = dnsServer.split("\\.");
						for (int i = 0; i < 4; i++) {
							modifyBinary.put((byte) Integer.parseInt(num[i]));

						}
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE:
					// The record always carries 12 bytes, zero-padded by the freshly allocated
					// buffer. A code longer than 12 characters produces no record, and its mark is
					// already cleared. getBytes uses the platform default charset, so 12 or fewer
					// characters that encode to more than 12 bytes throw BufferOverflowException.
					if (!originalSecurityCode.equals(securityCode)) {
						ByteBuffer securityCodeBuf = ByteBuffer.allocate(Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN);
						if (securityCode.length() <= Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN) {
							securityCodeBuf.put(securityCode.getBytes());

							modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE);
							modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN);

							modifyBinary.put(securityCodeBuf.array());

						}
					}
					break;
				// Marked offsets without a case produce no record.
				default:
					break;

				}

			}

			modifyBinary.flip();

			Log.d("Remote Setting", "modifyBinary " + modifyBinary.limit());

		} else {

			modifyBinary.flip();

		}
		return modifyBinary;
	}

	/**
	 * Unlike the other channel accessors there is no range check, so an index outside 0 to 3
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public int getChannelId(int channel) {
		return channelId[channel];
	}

	public boolean getChannelActive(int channel) {
		if ((channel < 0) || (channel > 3))
			return false;

		return channelActive[channel];
	}

	/**
	 * Out-of-range channels are ignored. The whole mask byte is re-sent, rebuilt from all four
	 * entries.
	 */
	public void setChanelActive(int channel, boolean active) {
		if ((channel < 0) || (channel > 3))
			return;
		channelActive[channel] = active;

		_modifyMap.put(Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG, Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN);

	}

	public CameraResolution getChannelResolution(int channel) {
		if ((channel < 0) || (channel > 3))
			return RemoteSetting.CameraResolution.Error;

		return channelResolution[channel];
	}

	/**
	 * Sets the channel flag as well as the PIP mark, so only that channel's resolution byte is
	 * encoded.
	 */
	public void setChannelResolution(int channel, CameraResolution videoResolution) {
		if ((channel < 0) || (channel > 3))
			return;
		channelResolution[channel] = videoResolution;
		channelResolutionModify[channel] = true;

		_modifyMap.put(Setting_Offset.OFFSET_PIP, Setting_Offset.OFFSET_PIP_LEN);
	}

	public CameraQuality getChannelQuality(int channel) {
		if ((channel < 0) || (channel > 3))
			return RemoteSetting.CameraQuality.Error;

		return channelQuality[channel];
	}

	public void setChannelQuality(int channel, CameraQuality videoQuality) {
		if ((channel < 0) || (channel > 3))
			return;
		channelQuality[channel] = videoQuality;
		channelQualityModify[channel] = true;

		_modifyMap.put(Setting_Offset.OFFSET_PIP, Setting_Offset.OFFSET_PIP_LEN);
	}

	public MotionSensitivity getChannelMotionSensitivity(int channel) {
		if ((channel < 0) || (channel > 3))
			return RemoteSetting.MotionSensitivity.Error;

		return channelMotionSensitivity[channel];
	}

	/**
	 * The flag leads to an enable record, plus a sensitivity record unless the value is OFF.
	 */
	public void setChannelMotionSensitivity(int channel, MotionSensitivity motionSensitivity) {
		if ((channel < 0) || (channel > 3))
			return;

		channelMotionSensitivity[channel] = motionSensitivity;
		channelMotionSensitivityModify[channel] = true;

		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION, Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
	}

	/**
	 * Returns the stored list itself. Edits to it change this object's schedule but are not marked
	 * for sending until a schedule setter runs.
	 */
	public ArrayList<RecordSchedulerItem> getRecordSchedulerM3ByChannel(int channel) {
		if ((channel < 0) || (channel > 3))
			return null;

		return recordSchedulerM3.get(channel);

	}

	public ArrayList<RecordSchedulerItem> getRecordSchedulerM3AllChannels() {
		return recordSchedulerM3.get(4);

	}

	/**
	 * Stores the given list object, not a copy, and marks the whole 150-byte schedule area. The
	 * list needs at least five items when encoded.
	 */
	public void setRecordSchedulerM3ByChannel(int channel, ArrayList<RecordSchedulerItem> arrayList) {
		if ((channel < 0) || (channel > 3))
			return;

		recordSchedulerM3.set(channel, arrayList);

		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD, Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);

	}

	public void setRecordSchedulerM3AllChannels(ArrayList<RecordSchedulerItem> arrayList) {

		// Index 4 is written first in the schedule record.
		recordSchedulerM3.set(4, arrayList);

		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD, Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);

	}

	/**
	 * A valid channel gets the stored grid itself, so writes into it are not marked for sending;
	 * an invalid channel gets a fresh all-false grid.
	 */
	public boolean[][] getChannelMotionArea(int channel) {
		if ((channel < 0) || (channel > 3))
			return new boolean[3][3];

		return channelMotionArea[channel];
	}

	/**
	 * Copies values cell by cell, so rowColumn must be at least 3x3 or
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void setChannelMotionArea(int channel, boolean[][] rowColumn) {
		if ((channel < 0) || (channel > 3))
			return;

		for (int rows = 0; rows < 3; rows++) {
			for (int columns = 0; columns < 3; columns++) {
				channelMotionArea[channel][rows][columns] = rowColumn[rows][columns];
			}

		}

		channelMotionAreaModify[channel] = true;
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION, Setting_Offset.OFFSET_MOTION_DETECTION_LEN);

	}

	public MotionRecordTime getMotionRecordTime() {
		return motionRecordTime;
	}

	/**
	 * Error or null-free values other than the three times keep the default byte 30. The byte goes
	 * to all four channels, so every channel's stop condition is re-sent.
	 */
	public void setMotionRecordTime(MotionRecordTime motionRecordtime) {
		byte byteValue = 30;

		motionRecordTime = motionRecordtime;

		switch (motionRecordTime) {
		case Time_30_sec:
			byteValue = 30;
			break;
		case Time_60_sec:
			byteValue = 60;
			break;
		case Time_120_sec:
			byteValue = 120;
			break;

		}

		for (int i = 0; i < 4; i++) {
			channelStopCondition[i] = byteValue;
			channelStopConditionModify[i] = true;
		}

		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION, Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
	}

	public MotionDetect getMotionDetect() {
		return motionDetect;
	}

	/**
	 * Marks both the on/off byte and the period byte, since the two together encode one
	 * MotionDetect value.
	 */
	public void setMotionDetect(MotionDetect md) {

		motionDetect = md;

		_modifyMap.put(Setting_Offset.OFFSET_ALARM_MOTION_DETECTION, Setting_Offset.OFFSET_ALARM_MOTION_DETECTION_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_ALARM_PERIOD, Setting_Offset.OFFSET_MOTION_ALARM_PERIOD_LEN);

	}

	public VideoLoss getVideoLoss() {
		return videoLoss;
	}

	/**
	 * Marks both lost-link bytes, the same pairing as setMotionDetect.
	 */
	public void setVideoLoss(VideoLoss vl) {
		videoLoss = vl;

		_modifyMap.put(Setting_Offset.OFFSET_LOST_LINK, Setting_Offset.OFFSET_LOST_LINK_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD, Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD_LEN);

	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * Only languages present in languageMap are accepted; any other value is ignored without a
	 * mark.
	 */
	public void setLanguage(Language newLanguage) {
		if (languageMap.indexOf(newLanguage) != -1) {
			language = newLanguage;

			_modifyMap.put(Setting_Offset.OFFSET_LANGUAGE, Setting_Offset.OFFSET_LANGUAGE_LEN);
		}
	}

	/**
	 * True between setLanguage and the next modifySettingbinary or load.
	 */
	public boolean isLanguageChanged() {
		return _modifyMap.containsKey(Setting_Offset.OFFSET_LANGUAGE);
	}

	public boolean getRSSI() {
		return RSSI;
	}

	public void setRSSI(boolean newRSSI) {
		RSSI = newRSSI;

		_modifyMap.put(Setting_Offset.OFFSET_DISP_RSSI, Setting_Offset.OFFSET_DISP_RSSI_LEN);
	}

	public boolean getDisplayDateTime() {
		return displayDateTime;
	}

	public void setDisplayDateTime(boolean newDisplayDateTime) {
		displayDateTime = newDisplayDateTime;

		_modifyMap.put(Setting_Offset.OFFSET_DISP_DATE_TIME, Setting_Offset.OFFSET_DISP_DATE_TIME_LEN);
	}

	public boolean getRecordDateTime() {
		return recordDateTime;
	}

	public void setRecordDateTime(boolean newRecordDateTime) {
		recordDateTime = newRecordDateTime;

		_modifyMap.put(Setting_Offset.OFFSET_RECORD_DATE_TIME, Setting_Offset.OFFSET_RECORD_DATE_TIME_LEN);
	}

	public IdleDisplay getIdleDisplay() {
		return idleDisplay;
	}

	public void setIdleDisplay(IdleDisplay newIdleDisplay) {
		idleDisplay = newIdleDisplay;

		_modifyMap.put(Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION, Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION_LEN);
	}

	public PowerSaving getPowerSaving() {
		return powerSaving;
	}

	public void setPowerSaving(PowerSaving newPowerSaving) {
		powerSaving = newPowerSaving;

		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL, Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN);
	}

	public StorageStatus getUSBStorageStatus() {
		return USBStorageStatus;
	}

	/**
	 * All three storage setters mark both main storage and record mode. The record-mode byte is
	 * then taken from the status of whichever storage is main at encoding time.
	 */
	public void setUSBStorageStatus(StorageStatus newUSBStorageStatus) {
		USBStorageStatus = newUSBStorageStatus;

		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE, Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE, Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}

	public StorageStatus getSDCardStorageStatus() {
		return SDCardStorageStatus;
	}

	public void setSDCardStorageStatus(StorageStatus newSDCardStorageStatus) {
		SDCardStorageStatus = newSDCardStorageStatus;

		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE, Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE, Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}

	public MainStorage getMainStorage() {
		return mainStorage;
	}

	public void setMainStorage(MainStorage newMainStorage) {

		mainStorage = newMainStorage;

		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE, Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE, Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}

	public boolean netIsStaticIp() {
		return isStaticIp;
	}

	/**
	 * Marked on every call, but modifySettingbinary sends it only when it differs from the loaded
	 * mode.
	 */
	public void setNetIsStaticIp(boolean bStaticIp) {
		isStaticIp = bStaticIp;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP, Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Not validated here; the text is parsed only when encoding, and only while static addressing
	 * is on.
	 */
	public void setIpAddress(String _ipAddress) {
		ipAddress = _ipAddress;

		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_IP_ADDRESS, Setting_Offset.OFFSET_NETWORK_IP_ADDRESS_LEN);
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String _netMask) {
		netMask = _netMask;

		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK, Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN);
	}

	public String getDefaultGw() {
		return defaultGw;
	}

	public void setDefaultGw(String _defaultGw) {
		defaultGw = _defaultGw;

		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY, Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN);
	}

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(String _dnsServer) {
		dnsServer = _dnsServer;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER, Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN);
	}

	public String getSecurityCode() {
		return securityCode;
	}

	/**
	 * Compared with the loaded code at encoding time; longer than 12 characters means nothing is
	 * sent.
	 */
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;

		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE, Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN);
	}

	public boolean getEnablePushNotification() {
		return enablePushNotification;
	}

	public void setEnalbePushNotification(boolean enable) {
		enablePushNotification = enable;

		_modifyMap.put(Setting_Offset.OFFSET_ENABLE_PUSH_NOTIFICATION, Setting_Offset.OFFSET_ENABLE_PUSH_NOTIFICATION_LEN);
	}

	public byte getMinPushInterval() {
		return minPushInterval;
	}

	/**
	 * Values outside 1 to 30 become 5, so 0, 45 and -3 all store 5.
	 */
	public void setMinPushInterval(byte interval) {
		if ((interval >= 1) & (interval <= 30))
			minPushInterval = interval;
		else
			minPushInterval = 5;

		_modifyMap.put(Setting_Offset.OFFSET_MIN_PUSH_INTERVAL, Setting_Offset.OFFSET_MIN_PUSH_INTERVAL_LEN);
	}

	/**
	 * The push period getters return the edited copies, which equal the loaded values until
	 * setPushTimePeriod runs.
	 */
	public byte getPushTimePeriodStartHour() {
		return pushStartHourNew;
	}

	public byte getPushTimePeriodStartMinute() {
		return pushStartMinuteNew;
	}

	public byte getPushTimePeriodEndHour() {
		return pushEndHourNew;
	}

	public byte getPushTimePeriodEndMinute() {
		return pushEndMinuteNew;
	}

	/**
	 * No range checks. The record is sent only if some value differs from the loaded period.
	 */
	public void setPushTimePeriod(byte startHour, byte startMinute, byte endHour, byte endMinute) {
		pushStartHourNew = startHour;
		pushStartMinuteNew = startMinute;
		pushEndHourNew = endHour;
		pushEndMinuteNew = endMinute;

		_modifyMap.put(Setting_Offset.OFFSET_PUSH_TIME_PERIOD, Setting_Offset.OFFSET_PUSH_TIME_PERIOD_LEN);
	}

	/**
	 * Replaces the code-to-language mapping with a copy of languageList's elements and re-derives
	 * language from the stored byte under the new mapping. An empty list or an out-of-range byte
	 * gives Error. Nothing is marked as modified.
	 */
	public void updateLanguageList(ArrayList<Language> languageList) {

		languageMap.clear();
		languageMap.addAll(languageList);

		language = mapValue(languageMap, _settings.get(Setting_Offset.OFFSET_LANGUAGE), Language.Error);

	}

}
