package com.garroria.apns.uilib;

/**
 * Playback state of one channel: position as date and time, direction, speed, and finish and file
 * flags.
 */
public class Playback {
	
	private String storage;
	private int channelId = -1;
	private int year = 0;
	private short month = 0;
	private short day = 0;
	private short hour = 0;
	private short minute = 0;
	private short second = 0;
	private boolean isPlayed = false;
	private boolean isReverse = false;
	private boolean isFinish = false;
	private int speed = 0;
	private boolean setFileOk = false;
	
	/**
	 * Constructor
	 * storage: The storage ID
	 * channelId: The channel
	 */
	public Playback(String storage, int channelId){
		this.storage = storage;
		this.channelId = channelId;
	}
	
	/**
	 * Set Date
	 */
	public void setDate(int year, short month, short day){
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	/**
	 * Set Time
	 */
	public void setTime(short hour, short minute, short second){
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}
	
	/**
	 * Set Play State
	 * play: true -> play, 
	 * 	    false -> stop
	 */
	public void setPlayed(boolean play){
		// Playing resets to forward at speed 1. Stopping sets speed 0 and clears reverse.
		isPlayed = play;
		if (isPlayed) {
			isReverse = false;
			speed = 1;
		} else {
			isReverse = false;
			speed = 0;
		}	
	}
	
	/**
	 * Set Forward
	 */
	public void setForward(){
		// Leaving reverse always goes forward at speed 4. When already forward, it speeds up only
		// while playing, and a stopped playback is left unchanged.
		if (isReverse) {
			isReverse = false;
			speed = 4;
		} else {
			if (isPlayed) {
				speed = 4;
			}
		}
	}
	
	/**
	 * Set Reverse
	 */
	public void setReverse(){
		// Takes effect only while playing forward. Calling it again while reversing changes
		// nothing.
		if ((!isReverse) && (isPlayed)) {
			isReverse = true;
			speed = 4;
		}
	}
	
	/**
	 * Set Finish
	 */
	public void setFinished(){
		// Marks the playback as not playing but leaves speed and direction as they were.
		isFinish = true;
		isPlayed = false;
	}
	
	/**
	 * Clear Finish
	 */
	public void clearFinished(){
		isFinish = false;
	}
	
	/**
	 * Get the Storage
	 */
	public String getStorage(){ 
		return storage;
	}
	
	
	/**
	 * Get the channelID
	 */
	public int getChannel(){
		return channelId;
	}
	
	/**
	 * Clear the setFileok
	 */
	public void clearSetFile(){ 
		setFileOk=false;
	}
	
	/**
	 * Set OK
	 */
	public void setFileOK(){ 
		setFileOk=true;
	}
	
	/**
	 * Get the setFileOk
	 */
	public boolean isSetFileOK(){ 
		return setFileOk; 
	}
	
	
	
	/**
	 * Get the year
	 */
	public int getYear(){ 
		return year; 
	}
	
	/**
	 * Get the month
	 */
	public short getMonth(){ 
		return month; 
	}
	
	/**
	 * Get the day
	 */
	public short getDay(){ 
		return day; 
	}
	
	/**
	 * Get the hour
	 */
	public short getHour(){ 
		return hour; 
	}
	
	/**
	 * Get the minute
	 */
	public short getMinute(){ 
		return minute; 
	}
	
	/**
	 * Get the second
	 */
	public short getSecond(){
		return second; 
	}
	
	/**
	 * Check playing
	 */
	public boolean getIsPlayed(){ 
		return isPlayed; 
	}
	
	/**
	 * Check reverse
	 */
	public boolean getIsReverse(){ 
		return isReverse; 
	}
	
	/**
	 * Check finished
	 */
	public boolean getIsFinished(){ 
		return isFinish; 
	}
	
	/**
	 * Get the speed
	 */
	public int getSpeed(){ 
		return speed; 
	}
	
}
