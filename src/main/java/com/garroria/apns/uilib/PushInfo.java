/*
 * Holds one stored push entry as three strings: time, device label and detail. It is Parcelable so
 * that a list of entries can travel in a Bundle from the notification to MainActivity. Fields
 * default to empty strings until set.
 */
package com.garroria.apns.uilib;

import android.os.Parcel;
import android.os.Parcelable;

//Parcelable Push Info, Like Serializable
public class PushInfo implements Parcelable {

	private String timeStr = "";
	private String idStr = "";
	private String infoStr = "";
	
	public String getTime() {
		return timeStr;
	}
	public void setTime(String timeStr) {
		this.timeStr = timeStr;
	}
	public String getId() {
		return idStr;
	}
	public void setId(String idStr) {
		this.idStr = idStr;
	}
	public String getInfo() {
		return infoStr;
	}
	public void setInfo(String infoStr) {
		this.infoStr = infoStr;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to report.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order of time, ID, then info must match the read order in createFromParcel.
		dest.writeString(timeStr);
		dest.writeString(idStr);
		dest.writeString(infoStr);
	}
	public static final Parcelable.Creator<PushInfo> CREATOR
	= new Parcelable.Creator<PushInfo>() {
		public PushInfo createFromParcel(Parcel in) {
			PushInfo pushInfo = new PushInfo();
			// Reads the strings back in exactly the order writeToParcel wrote them.
			pushInfo.timeStr = in.readString();
			pushInfo.idStr = in.readString();
			pushInfo.infoStr = in.readString();
			return pushInfo;
		}
		
		public PushInfo[] newArray(int size) {
			return new PushInfo[size];
		}
	};

}
