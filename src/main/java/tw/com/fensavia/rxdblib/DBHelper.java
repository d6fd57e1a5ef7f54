/*
 * Owns the SQLite database settings.db, which holds one table of Rx settings rows, and maps those
 * rows to and from DBContactModel. The constructor opens a writable database at once, which runs
 * onCreate or onUpgrade, and every other method uses that shared handle. Rows are inserted through
 * add, read through getAll, get and getById, and changed through delete and the update overloads;
 * each of these except getById is keyed by the _ID row key. Column names all come from
 * DBConstants, so a schema change must touch onCreate, onUpgrade, both row readers and
 * update(DBContactModel) together.
 */
package tw.com.fensavia.rxdblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	private static final String DATABASE_NAME = "settings.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onUpgrade picks
	 * its steps by the distance between versions, so a new version needs a matching case.
	 */
	private static final int DATABASE_VERSION = 4;

	private SQLiteDatabase _db;

	/**
	 * Constructor
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening here runs onCreate or onUpgrade inside the constructor, so schema work and disk
		// I/O happen on whichever thread builds this helper.
		_db = this.getWritableDatabase();
	}

	/**
	 * Override methods
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install gets every column that the upgrade steps add, so a new database never
		// needs onUpgrade.
		String sqlQuery = "CREATE TABLE "
				+ DBConstants.TABLE_NAME
				+ " ("
				+ DBConstants._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBConstants.NAME
				+ " TEXT NOT NULL, "
				+ DBConstants.ID
				+ " TEXT NOT NULL, "
				+ DBConstants.PASSWORD + " TEXT, " 
				+ DBConstants.CHANNELS 
				+ " INTEGER, " 
				+ DBConstants.PHONENAME
				+ " TEXT, " 
				+ DBConstants.PUSH_SETTING 
				+ " INTEGER, "
				+ DBConstants.SERVER_ADDRESS + " TEXT, " 
				+ DBConstants.SERVER_PORT + " INTEGER, "
				+ DBConstants.EMAIL + " TEXT, "
				+ DBConstants.EMAIL_SETTING
				+ " INTEGER)";
		db.execSQL(sqlQuery);
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The switch keys on how many versions apart the database is, not on oldVersion; for
		// example, 1 to 4 gives 3 and runs every case from 3 down through 1.
		int diffVersion = newVersion - oldVersion;
		String updateQueryPhoneName;
		String updateQueryPushSetting;
		String updateQueryServerAddress;
		String updateQueryServerPort;
		String updateQueryEMail;
		String updateQueryEMailSetting;
		
		Log.d(TAG, "onUpgrade : " + oldVersion + " to " + newVersion);
		switch (diffVersion) {
		// No break here or in case 2, so each case falls through and also adds the columns of the
		// cases below it.
		case 3:
			updateQueryPhoneName = "ALTER TABLE " + DBConstants.TABLE_NAME
					+ " ADD COLUMN " + DBConstants.PHONENAME + " TEXT;";
			updateQueryPushSetting = "ALTER TABLE " + DBConstants.TABLE_NAME
					+ " ADD COLUMN " + DBConstants.PUSH_SETTING + " INTEGER;";
			db.execSQL(updateQueryPhoneName);
			db.execSQL(updateQueryPushSetting);
		case 2:
			updateQueryServerAddress = "ALTER TABLE " + DBConstants.TABLE_NAME
					+ " ADD COLUMN " + DBConstants.SERVER_ADDRESS + " TEXT;";
			updateQueryServerPort = "ALTER TABLE " + DBConstants.TABLE_NAME
					+ " ADD COLUMN " + DBConstants.SERVER_PORT + " INTEGER;";
			db.execSQL(updateQueryServerAddress);
			db.execSQL(updateQueryServerPort);
		// Reached alone for a one-version jump such as 3 to 4, or by fall-through from the cases
		// above.
		case 1:
			updateQueryEMail = "ALTER TABLE " + DBConstants.TABLE_NAME
					+ " ADD COLUMN " + DBConstants.EMAIL + " TEXT;";
			updateQueryEMailSetting = "ALTER TABLE " + DBConstants.TABLE_NAME
					+ " ADD COLUMN " + DBConstants.EMAIL_SETTING + " INTEGER;";
			db.execSQL(updateQueryEMail);
			db.execSQL(updateQueryEMailSetting);			
			break;
		// A distance beyond 3 discards every stored row and rebuilds the table through onCreate.
		default:
			db.execSQL("DROP TABLE IF EXISTS " + DBConstants.TABLE_NAME);
			onCreate(db);
		}

	}

	/**
	 * Insert a new contact data
	 */
	public long add(String Name, String RxId, String Password) {
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME, Name);
		cv.put(DBConstants.ID, RxId);
		cv.put(DBConstants.PASSWORD, Password);
		// default is 4369, mean all channel opened
		cv.put(DBConstants.CHANNELS, 4369);
		// store the default value
		cv.put(DBConstants.PUSH_SETTING, 0);
		// store the default value
		cv.put(DBConstants.EMAIL_SETTING, 0);
		// Returns the new row id, or -1 when the insert fails, for example when Name or RxId is
		// null and breaks NOT NULL.
		return _db.insert(DBConstants.TABLE_NAME, null, cv);
	}

	/**
	 * Writes only name, ID, password and channels from the model. Phone name, server and email
	 * stay null in the new row, and the model's push and email settings are replaced by 0, so a
	 * later update must set them.
	 */
	public long add(DBContactModel DBData) {
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME, DBData.getName());
		// getRxId strips spaces, so this path stores the ID without spaces, unlike the
		// string-based add and update.
		cv.put(DBConstants.ID, DBData.getRxId());
		cv.put(DBConstants.PASSWORD, DBData.getRxPw());
		cv.put(DBConstants.CHANNELS, DBData.getChannels());
		// store the default value
		cv.put(DBConstants.PUSH_SETTING, 0);
		// store the default value
		cv.put(DBConstants.EMAIL_SETTING, 0);
		return _db.insert(DBConstants.TABLE_NAME, null, cv);
	}

	/**
	 * Get all contact data
	 */
	public Cursor getAll() {
		Cursor cursor = _db.query(DBConstants.TABLE_NAME, new String[] {
				DBConstants._ID, DBConstants.NAME, DBConstants.ID,
				DBConstants.PASSWORD, DBConstants.CHANNELS,
				DBConstants.PHONENAME, DBConstants.PUSH_SETTING,
				DBConstants.SERVER_ADDRESS, DBConstants.SERVER_PORT,
				DBConstants.EMAIL, DBConstants.EMAIL_SETTING  },
				null, null, null, null, null);

		// Leaves the cursor on its first row; the caller must close it, and getById calls
		// moveToFirst again anyway.
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	/**
	 * Runs the full query only to count rows, then closes the cursor itself.
	 */
	public int getListNumber(){
		Cursor cursor = getAll();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Get a new contact by _id
	 */
	public DBContactModel get(long rowId) throws SQLException {
		// rowId is a long, so the concatenation gives a plain numeric where clause such as _id=5.
		Cursor cursor = _db.query(true, DBConstants.TABLE_NAME, new String[] {
				DBConstants._ID, DBConstants.NAME, DBConstants.ID,
				DBConstants.PASSWORD, DBConstants.CHANNELS,
				DBConstants.PHONENAME, DBConstants.PUSH_SETTING,
				DBConstants.SERVER_ADDRESS, DBConstants.SERVER_PORT,
				DBConstants.EMAIL, DBConstants.EMAIL_SETTING }, 
				DBConstants._ID + "=" + rowId, null, null, null, null, null);

		// New data for return
		DBContactModel DBdata = new DBContactModel();

		// no row for this _id gives null
		if (cursor != null && cursor.moveToFirst()) {
			DBdata.setId(rowId);
			DBdata.setName(cursor.getString(cursor
					.getColumnIndex(DBConstants.NAME)));
			DBdata.setRxId(cursor.getString(cursor
					.getColumnIndex(DBConstants.ID)));
			DBdata.setRxPw(cursor.getString(cursor
					.getColumnIndex(DBConstants.PASSWORD)));
			DBdata.setChannels(cursor.getInt(cursor
					.getColumnIndex(DBConstants.CHANNELS)));
			DBdata.setPhoneName(cursor.getString(cursor
					.getColumnIndex(DBConstants.PHONENAME)));
			DBdata.setPushSetting(cursor.getInt(cursor
					.getColumnIndex(DBConstants.PUSH_SETTING)));
			DBdata.setServerAddress(cursor.getString(cursor
					.getColumnIndex(DBConstants.SERVER_ADDRESS)));
			DBdata.setServerPort(cursor.getInt(cursor
					.getColumnIndex(DBConstants.SERVER_PORT)));
			DBdata.setEMail(cursor.getString(cursor
					.getColumnIndex(DBConstants.EMAIL)));
			DBdata.setEMailSetting(cursor.getInt(cursor
					.getColumnIndex(DBConstants.EMAIL_SETTING)));
		} else {
			DBdata = null;
		}
		if (cursor != null)
			cursor.close();

		return DBdata;
	}
	
	/**
	 * Get a new contact by Rx ID, or null when none matches
	 */
	public DBContactModel getById(String rxId) throws SQLException {
		// Scans every row in Java instead of filtering in SQL, comparing IDs without regard to
		// case. When IDs repeat, the first row the cursor returns wins. A null rxId matches
		// nothing and returns null.
		Cursor cursor = getAll();

		// New data for return
		DBContactModel DBdata = new DBContactModel();

		if (cursor != null && cursor.moveToFirst()) {
			do{
				if(cursor.getString(cursor
					.getColumnIndex(DBConstants.ID)).equalsIgnoreCase(rxId)){
					DBdata.setId(cursor.getInt(cursor
							.getColumnIndex(DBConstants._ID)));
					DBdata.setName(cursor.getString(cursor
							.getColumnIndex(DBConstants.NAME)));
					DBdata.setRxId(cursor.getString(cursor
							.getColumnIndex(DBConstants.ID)));
					DBdata.setRxPw(cursor.getString(cursor
							.getColumnIndex(DBConstants.PASSWORD)));
					DBdata.setChannels(cursor.getInt(cursor
							.getColumnIndex(DBConstants.CHANNELS)));
					DBdata.setPhoneName(cursor.getString(cursor
							.getColumnIndex(DBConstants.PHONENAME)));
					DBdata.setPushSetting(cursor.getInt(cursor
							.getColumnIndex(DBConstants.PUSH_SETTING)));
					DBdata.setServerAddress(cursor.getString(cursor
							.getColumnIndex(DBConstants.SERVER_ADDRESS)));
					DBdata.setServerPort(cursor.getInt(cursor
							.getColumnIndex(DBConstants.SERVER_PORT)));
					DBdata.setEMail(cursor.getString(cursor
							.getColumnIndex(DBConstants.EMAIL)));
					DBdata.setEMailSetting(cursor.getInt(cursor
							.getColumnIndex(DBConstants.EMAIL_SETTING)));
					
					// The early return skips the close after the loop, so the cursor is closed
					// here.
					cursor.close();
					return DBdata;
				}
			}while(cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return null;
	}
	
	/**
	 * Delete a contact data by _id
	 */
	public int delete(long rowId) {
		// Returns the number of rows removed: 1 for an existing rowId, 0 otherwise.
		return _db.delete(DBConstants.TABLE_NAME, DBConstants._ID + "=" + rowId,
				null);
	}

	/**
	 * Update a contact data by _id
	 */

	public int update(DBContactModel DBData) {
		// Writes every column from the model, so unset fields go in as null or 0; load the row
		// with get first when changing only some fields.
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME, DBData.getName());
		cv.put(DBConstants.ID, DBData.getRxId());
		cv.put(DBConstants.PASSWORD, DBData.getRxPw());
		cv.put(DBConstants.CHANNELS, DBData.getChannels());
		cv.put(DBConstants.PHONENAME, DBData.getPhoneName());
		cv.put(DBConstants.PUSH_SETTING, DBData.getPushSetting());
		cv.put(DBConstants.SERVER_ADDRESS, DBData.getServerAddress());
		cv.put(DBConstants.SERVER_PORT, DBData.getServerPort());
		cv.put(DBConstants.EMAIL, DBData.getEMail());
		cv.put(DBConstants.EMAIL_SETTING, DBData.getEMailSetting());

		// Returns the number of rows changed; a model made with new DBContactModel has id 0, which
		// AUTOINCREMENT never assigns, so it updates nothing.
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "="
				+ DBData.getId(), null);
	}

	/**
	 * Leaves the channel, push, server and email columns untouched, and stores RxId exactly as
	 * given, spaces included.
	 */
	public int update(long rowId, String Name, String RxId, String Password) {
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME, Name);
		cv.put(DBConstants.ID, RxId);
		cv.put(DBConstants.PASSWORD, Password);
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "="
				+ rowId, null);
	}

	/**
	 * Changes only the phone name and push setting of one row and returns how many rows matched.
	 */
	public int update(long rowId, String phoneName, int pushSetting) {
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.PHONENAME, phoneName);
		cv.put(DBConstants.PUSH_SETTING, pushSetting);
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "="
				+ rowId, null);
	}
	
	/**
	 * Changes only the server address and port, leaving the rest of the row as it was.
	 */
	public int updateServerInfo(long rowId, String serverAddress, int serverPort){
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.SERVER_ADDRESS, serverAddress);
		cv.put(DBConstants.SERVER_PORT, serverPort);
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "="
				+ rowId, null);
	}

	/**
	 * Stores the channel value as given, replacing the 4369 that add writes by default.
	 */
	public int update(long rowId, int Channels) {
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.CHANNELS, Channels);
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "="
				+ rowId, null);
	}
	
	/**
	 * Changes only the email address and email setting; returns 0 when rowId has no row.
	 */
	public int updateEMail(long rowId, String eMail, int eMailSetting){
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.EMAIL, eMail);
		cv.put(DBConstants.EMAIL_SETTING, eMailSetting);
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "="
				+ rowId, null);
	}
}
