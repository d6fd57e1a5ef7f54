/*
 * A plain mutable holder: times are set in pairs through setStartTime and setEndTime and read back
 * one field at a time, with no range check, so an end before the start or an hour outside 0–23 is
 * kept as given.
 */
package tw.com.fensavia.streaminglib;

import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerDate;
import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerEnable;

/**
 * One entry of a record schedule: its record mode, the days it applies to, and its start and end
 * time (hour and minute).
 */
public class RecordSchedulerItem {
	/**
	 * No constructor sets these, so the enums are null and the times 0 until the setters are
	 * called.
	 */
	private RecordSchedulerEnable recordEnableMode;
	private RecordSchedulerDate recordDateIndex;
	private int recordStartHour;
	private int recordStartMinute;
	private int recordEndHour;
	private int recordEndMinute;

	public RecordSchedulerEnable recordEnableMode() {
		return recordEnableMode;
	}

	public void setRecordEnableMode(RecordSchedulerEnable recordEnableMode) {
		this.recordEnableMode = recordEnableMode;
	}

	public RecordSchedulerDate recordDateIndex() {
		return recordDateIndex;
	}

	public void setRecordDateIndex(RecordSchedulerDate recordDateIndex) {
		this.recordDateIndex = recordDateIndex;
	}

	public int recordStartHour() {
		return recordStartHour;
	}

	public int recordStartMinute() {
		return recordStartMinute;
	}

	public void setStartTime(int hour, int minute) {
		recordStartHour = hour;
		recordStartMinute = minute;
	}

	public int recordEndHour() {
		return recordEndHour;
	}

	public int recordEndMinute() {
		return recordEndMinute;
	}

	public void setEndTime(int hour, int minute) {
		recordEndHour = hour;
		recordEndMinute = minute;
	}
}
