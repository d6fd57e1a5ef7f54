/*
 * Lists every message kind passed through Android Handlers in this library, each sent as its
 * ordinal in Message.what and turned back into a constant by get. The number carried is the
 * position in the declaration, so adding, removing or reordering a constant shifts the numbers of
 * all constants after it, and every sender and receiver must be built from the same list.
 */
package tw.com.fensavia.streaminglib;

public enum MessageType {
	StartProgress,
	StartLocalDiscover,LocalDiscoverFail,
	StartRegister,RegisterConnecting,RegisterConnected,RegisterConnectedFail,
	RegisterFail,RegisterCancel,
	RegisterFinish,
	
	StartShutgunRegister,ShutgunRegisterFail,ShutgunFailGetServerIpFail,ShutgunFailNotConnectServer,ShutgunFailDeviceOffline,
	
	GotPeerAddress,
	SavePreferAddress,
	
	StartTCPConnection,TCPConnecting,TCPConnected,TCPConnectionFail,
	StartUDPConnection,UDPConnecting,UDPConnected,UDPConnectionFail,
	
	StartRelay,RelayConnecting,RelayConnected,RelayConnectionFail,
	
	StartSocketRx,StartServerSocketRx,StartDatagramRx,
	
	StartUPnP,UPnPFinish,
	Error,StreamingError,NoImage,
	LoginFail,LoginOk,
	Disconnection,TooManyClients,
	
	UpdateImage,ImageFinished,
	UpdateInfo,
	UpdateFps,UpdateBps,AddByteCound,
	
	ToggleFrameZoom,FrameOnClick,
	
	SetNotification,SetNotificationResult,
	RegisterNotificationSuccess,RegisterNotificationSuccessButDeviceTurnedOff,RegisterNotificationFailTooManyIDs,RegisterNotificationFailStorageErr,
	UnregisterNotificationSuccess,UnregisterNotificationFail,
	QueryNotificationSettingSuccess,QueryNotificationSettingSuccessButDeviceTurnedOff,QuertNotificationSettingDeviceDeleted,QuertNotificationSettingDeviceDeletedAndTirnedOff,
	
	PlaybackUpdateImage,PlaybackUpdateInfo,PlaybackUpdateFps,PlaybackUpdateBps,PlaybackAddByteCound,PlaybackChangeSize,
	PlaybackGetDate,PlaybackDateList,
	PlaybackGetTime,PlaybackTimeList,
	
	PlaybackSetFile,PlaybackSetFileOK,PlaybackSetFileFail,PlaybackSetFileFailNoFile,PlaybackSetFileFailFileRecording,PlaybackSetFileFailFileCrash,
	PlaybackCommand,PlaybackCommandOK,PlaybackCommandFail,
	PlaybackPlayFinished,

	StorageIsSDCard,StorageIsUSBDevice,
	ChannelIsRecording,ChannelIsNotRecording,
	SetRecordState,
	
	CapabilityPush,CapabilityRemotePlayback,CapabilityRemoteRecordControl,CapabilityEMailSet,CapabilityRemoteSetting,CapabilityRemotePushSetting,
	DeviceInMenuSetting,
	EMailQuery,EMailAdd,EMailRemove,EMailInRX,EMailNotInRX,EMailAddOk,EMailAddFailTooMany,EMailRemoveOK,EMailRemoveFailRemovedBefore,
	
	PairingChannel,PairingChannelReturn,PairingFinish,PairingChannelResultSuccess,PairingChannelResultFail,

	FormatStorageUSB,FormatStorageSDCard,FormatStorageSchedule,FormatStorageUSBSuccess,FormatStorageSDCardSuccess,FormatStorageUSBFail,FormatStorageSDCardFail,
	
	GetRemoteSetting,GetRemoteSettingSuccess,GetRemoteSettingFail,SetRemoteSetting,SetRemoteSettingResult,
	
	GetDeviceRecordType,GetDeviceRecordTypeReturn,
	
	EnterSettingMode,EnterSettingModeResult,
	ExitSettingMode,
	
	SetDeviceDateTime,SetDeviceDateTimeResult,
	
	GetDeviceDateTime,GetDeviceDateTimeResult,
	
	GetDeviceSystemInfo,GetDeviceSystemInfoReturn,
	
	GetPushSettingDeviceList,GetPushSettingDeviceListReturn,
	RemovePushSettingDeviceList,RemovePushSettingDeviceListResult,
	
	GetDeviceInfo,GetDeviceInfoChannelActiveMapResult,
	GetLanguageListForRemoteSetting,GetLanguageListForRemoteSettingResult,
	DeviceRebootEvent,
	
	ChangeSize,
	/**
	 * HeartbeatThread posts SendCommand with the heartbeat command ByteBuffer as the message
	 * object, and Disconnection with no object when beats go unanswered.
	 */
	SendCommand,SendStart,SendStop,SendDisconnect;
	
	
	
	
	/**
	 * Cached once because values() returns a fresh array copy on every call; get indexes into this
	 * copy.
	 */
	private static final MessageType[] values = MessageType.values();
	
	/**
	 * Maps a Message.what number back to its constant. Any ordinal outside 0 to values.length-1,
	 * negative or too large, lands in the catch and yields Error, so the result is never null; for
	 * example get(0) gives StartProgress and get(-1) gives Error.
	 */
	public static MessageType get(int ordinal) {
		MessageType type;
		try {
			type = values[ordinal];
		} catch (ArrayIndexOutOfBoundsException e) {
			type = Error;
		}
		return type;
	}
}
