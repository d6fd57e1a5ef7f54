/*
 * Registers a device for push delivery by calling three HTTPS endpoints in turn. The constructor
 * builds the server, client and mapping request URLs from the token, from the did prefixed with a
 * resource string, and from a resource app id. run() requests them one after another. Each call
 * reads the whole reply and passes only if some line contains one of two success phrases. A failed
 * step stops the chain, and every outcome is only logged. run() does blocking network I/O, so on
 * Android it has to run off the main thread.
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

public class RegPush implements Runnable
{
	private URL regServerUrl = null;
	private URL regClientUrl = null;
	private URL regMapUrl = null;
	private Activity _activity;
	private Handler handler;
	private String regServerUrlString;
    private String regClientUrlString;
    private String regMapUrlString;
    private String regId;
    private String did;
    private String TAG = "RegPush";
	private String regServerDeviceTypeString = "WDVR";
    private String regServerDeviceVersionString = "S2231";
    
	public RegPush(Activity activity, Handler handler, String regId, String did)
	{
		_activity = activity;
		this.handler = handler;
		this.regId = regId;
		this.did = did;
		// The did sent to the server is the unreg_did resource string with the did argument
		// appended, and the same combined value goes into the mapping URL.
		regServerUrlString = String.format("https://push.vendor.example/apns.php?cmd=reg_server&did=%s&device_type=%s&device_version=%s", _activity.getString(R.string.unreg_did)+this.did, regServerDeviceTypeString, regServerDeviceVersionString);
		regClientUrlString = String.format("https://push.vendor.example/apns.php?cmd=reg_client&token=%s&appid=%s&pst=gcm", this.regId, _activity.getString(R.string.unreg_app_id));
		regMapUrlString = String.format("https://push.vendor.example/apns.php?cmd=reg_mapping&token=%s&did=%s&appid=%s&pst=gcm", this.regId, _activity.getString(R.string.unreg_did)+this.did, _activity.getString(R.string.unreg_app_id));
		// If one string fails to parse, that URL field and the ones after it stay null.
		try
		{
			regServerUrl = new URL(regServerUrlString);
			regClientUrl = new URL(regClientUrlString);
			regMapUrl = new URL(regMapUrlString);
		}
		catch (MalformedURLException e)
		{	
			Log.d(TAG, "get url fail");
			e.printStackTrace();
		}
	}

	// Returns true if any line of the server reply reports success
	private boolean checkAccess(InputStream in)
	{
		boolean success = false;
		String line = null;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(in));
			
			// Every line is read and logged even after a match, so the reply is always drained to
			// its end; an IOException partway returns whatever was found before it.
			while ((line = reader.readLine()) != null)
			{
				Log.d(TAG, "checkAccess line : " + line);
				if (line.contains("is OK") || line.contains("Success to register"))
				{
					success = true;
				}
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing the reader also closes the connection's input stream.
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return success;
	}
	
	private boolean checkUrlConnection(URL url)
	{
		boolean success = false;

		try
		{
			// getInputStream throws IOException for an HTTP error status, so a 4xx or 5xx reply
			// ends up as false.
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			success = checkAccess(con.getInputStream());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return success;
	}	
	
	private boolean checkRegServer()
	{
		Log.d(TAG, "checkUnRegMap : " + regServerUrlString);
		return checkUrlConnection(regServerUrl);
	}
	
	private boolean checkRegClient()
	{
		Log.d(TAG, "checkUnRegMap : " + regClientUrlString);
		return checkUrlConnection(regClientUrl);
	}
	
	private boolean checkRegMap()
	{
		Log.d(TAG, "checkUnRegMap : " + regMapUrlString);
		return checkUrlConnection(regMapUrl);
	}	
	

	@Override
	public void run()
	{
		// Nested so each later step runs only after the one before it reported success; the first
		// failure is logged and the rest are skipped.
		if(checkRegServer())
		{
			Log.d(TAG, "reg_server ok");
			if(checkRegClient())
			{
				Log.d(TAG, "reg_client ok");
				if(checkRegMap())
				{
					Log.d(TAG, "reg_mapping ok");
				}				
				else
				{
					Log.d(TAG, "reg_mapping fail");
				}
			}
			else
			{
				Log.d(TAG, "reg_client fail");
			}
		}
		else
		{
			Log.d(TAG, "reg_server fail");
		}
	}

}
