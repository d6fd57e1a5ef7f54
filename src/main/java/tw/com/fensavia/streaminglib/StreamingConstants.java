/*
 * Collects the string keys and values used to pack Bundle data in this library's messages, grouped
 * by message or feature prefix; extending BaseColumns also brings in the _ID and _COUNT column
 * names.
 */
package tw.com.fensavia.streaminglib;

import android.provider.BaseColumns;

public interface StreamingConstants extends BaseColumns{
	public static final String GotPeerAddress_ConversationNumber = "ConversationNumber";
	public static final String GotPeerAddress_LocalUDPPort = "LocalUDPPort";
	public static final String GotPeerAddress_Mode = "Mode";
	/**
	 * These two are values stored under the Mode key, not keys themselves.
	 */
	public static final String GotPeerAddress_Mode_TCP = "TCP";
	public static final String GotPeerAddress_Mode_UDP = "UDP";
	/**
	 * GotPeerAddress_RemoteIP and StartTCPConnection_RemoteIP hold the same string, as do the two
	 * RemotePort keys, so in one Bundle they name the same entry and the later put replaces the
	 * earlier.
	 */
	public static final String GotPeerAddress_RemoteIP = "RemoteIP";
	public static final String GotPeerAddress_RemotePort = "RemotePort";
	public static final String GotPeerAddress_serverAddress = "serverAddress";
	public static final String GotPeerAddress_serverPort = "serverPort";
	public static final String StartTCPConnection_RemoteIP = "RemoteIP";
	public static final String StartTCPConnection_RemotePort = "RemotePort";
	
	public static final String Playback_Year = "Year";
	public static final String Playback_Month = "Month";
	public static final String Playback_Day = "Day";
	public static final String Playback_Hour = "Hour";
	public static final String Playback_Minute = "Minute";
	public static final String Playback_Second = "Second";
	public static final String Playback_Channel = "Channel";
	public static final String Playback_Storage = "Storage";
	/**
	 * Values stored under Playback_Storage, not keys.
	 */
	public static final String Playback_Storage_SDCard = "SD Card";
	public static final String Playback_Storage_USBDevice = "USB Device";
	public static final String Playback_DateList = "DateList";
	public static final String Playback_TimeList = "TimeList";
	
	/**
	 * Lower-case keys, distinct from the capitalised Playback_ keys because Bundle keys are
	 * case-sensitive.
	 */
	public static final String DateTime_Year = "year";
	public static final String DateTime_Month = "month";
	public static final String DateTime_Day = "day";
	public static final String DateTime_Hour = "hour";
	public static final String DateTime_Minute = "minute";
	public static final String DateTime_Second = "second";
	
	public static final String SystemInfo_Device_DID = "Device_DID";
	public static final String SystemInfo_Device_Version = "Device_Version";
	public static final String SystemInfo_Camera_Version = "Camera_Version";
	
	public static final String Language_List = "Language_List";
		
	public static final String Notification_Phones = "Phones";
	
	public static final String Capability = "Capability";
	
}
