/*
 * Names the SQLite table and its columns for DBHelper, which uses them to build the schema, run
 * queries and fill ContentValues. Extending BaseColumns supplies _ID, which DBHelper uses as the
 * autoincrement row key.
 */
package tw.com.fensavia.rxdblib;

import android.provider.BaseColumns;

public interface DBConstants extends BaseColumns {
		
	public static final String TABLE_NAME = "RX_settings";
	/**
	 * This column holds the Rx ID text, not the row key; the row key is the inherited _ID.
	 */
	public static final String ID = "RX_ID";
	public static final String NAME = "setting_name";
	public static final String PASSWORD = "RX_PW";
	public static final String CHANNELS = "channels";
	public static final Integer CHANNEL_NUMBER = 4;
	public static final String SET_CHANNELS = "SET_CHANNELS";
	public static final String SET_CHANNELS_DEFAULT = "SET_CHANNELS_DEFAULT";
	public static final String AUTO_DISPLAY_ADD = "AUTO_DISPLAY_ADD";
	public static final String SERVER_ADDRESS = "serverAddress";
	public static final String SERVER_PORT = "serverPort";
	public static final String PHONENAME = "phone_name";
	public static final String PUSH_SETTING = "push_setting";
	public static final String EMAIL = "EMAIL";
	public static final String EMAIL_SETTING = "EMAIL_SETTING";
	
}
