/*
 * Removes the push mapping between a registration token and a device ID by sending an HTTP request
 * to a push server, and tells a Handler when that works. The constructor builds both request URLs
 * from string resources. run, which does network I/O and so belongs on a worker thread, sends only
 * the mapping request and treats a response line containing "is OK" as success.
 */
package com.garroria.apns.uilib;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tw.com.fensavia.streaminglib.MessageType;

public class UnRegPush implements Runnable {
	private Activity _activity;
	private Handler handler;
	private String regId;
	private String did;
	
	private String unRegClientUrlString;
	private String unRegMapUrlString;
	private URL unRegClientUrl = null;
	private URL unRegMapUrl = null;
	private String TAG = "UnRegPush";
	
	/**
	 * A failed URL parse is logged and leaves that URL field null. The mapping URL puts the
	 * unreg_did string resource in front of did.
	 */
	public UnRegPush(Activity _activity, Handler handler, String regId, String did){
		this._activity = _activity;
		this.handler = handler;
		this.regId = regId;
		this.did = did;
		
		unRegClientUrlString = String.format("https://push-server.example/apns.php?cmd=unreg_client&token=%s&appid=%s&pst=gcm", this.regId, _activity.getString(R.string.unreg_app_id));
		unRegMapUrlString = String.format(	"https://push-server.example/apns.php?cmd=unreg_mapping&token=%s&did=%s&appid=%s&pst=gcm", 
											this.regId, 
											_activity.getString(R.string.unreg_did)+this.did, 
											_activity.getString(R.string.unreg_app_id));
		
		try {
			unRegClientUrl = new URL(unRegClientUrlString);
			unRegMapUrl = new URL(unRegMapUrlString);
		} catch (MalformedURLException e) {
			Log.d(TAG, "get url fail");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole response, even after a match, and returns true if any line contains "is OK".
	 * An IOException returns whatever was found before it, and the reader is closed in every case.
	 */
	private boolean checkAccess(InputStream stream){
		boolean success = false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			while((line = reader.readLine()) != null){
				Log.d(TAG, "checkAccess line : " + line);
				if(line.contains("is OK"))
					success = true;
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return success;
	}
	
	/**
	 * Opens a default GET connection. Any IOException, including an HTTP error status raised by
	 * getInputStream, gives false.
	 */
	private boolean checkUrlConnection(URL url){
		boolean success = false;
		try {
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			success = checkAccess(con.getInputStream());	
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	private boolean checkUnRegClient(){
		Log.d(TAG, "checkUnRegMap : unreg_client");
		return checkUrlConnection(unRegClientUrl);
	}
	
	private boolean checkUnRegMap(){
		Log.d(TAG, "checkUnRegMap : unreg_mapping");
		return checkUrlConnection(unRegMapUrl);
	}
	
	/**
	 * On success it posts SetNotificationResult with arg1 and arg2 set to 0. On failure it only
	 * logs, so the handler receives no message.
	 */
	@Override
	public void run() {
		if(checkUnRegMap()){
			Log.d(TAG, "unreg_mapping ok");
			handler.obtainMessage(MessageType.SetNotificationResult.ordinal(), 0, 0).sendToTarget();
		}else{
			Log.d(TAG, "unreg_mapping fail");
		}
	}

}
