/*
 * Holds one row of the settings table as a serializable bean. DBHelper fills it from a cursor in
 * get and getById, and reads it back in add and update. Each field maps to one column. The
 * defaults set here apply only to models built in code, since both DBHelper readers set every
 * field from the row.
 */
package tw.com.fensavia.rxdblib;

import java.io.Serializable;

public class DBContactModel implements Serializable{
	
	/**
	 * This class is the model of database data
	 */
	private static final long serialVersionUID = 3230279493490016559L;
	private long _id;
	private String _name;
	private String _rxid;
	private String _rxpw;
    private String _phoneName;
    private String _serverAddress;
    private int _serverPort;
  /**
   * Same starting value that DBHelper.add(String, String, String) stores; add(DBContactModel)
   * writes this unless setChannels changed it.
   */
  private int _channels = 4369;
	private int _pushSetting = 0;
	private String _eMail;
	private int _eMailSetting;
	
	public void setId(long id){
		_id = id;
	}
	
	public long getId(){
		return _id;
	}
	
	public void setName(String name){
		_name = name;
	}
	
	public String getName(){
		return _name;
	}
	
	public void setRxId(String RxId){
		_rxid = RxId;
	}
	
	public String getRxId(){
		// Strips every space on read, so rows written from a model store the ID without spaces;
		// throws NullPointerException if the ID was never set or was set to null.
		return _rxid.replaceAll(" ", "");
	}
	
	public void setRxPw(String RxPw){
		_rxpw = RxPw;
	}
	
	public String getRxPw(){
		return _rxpw;
	}
	
	public void setChannels(int channels){
		_channels = channels;
	}
	
	public int getChannels(){
		return _channels;
	}
	
	public void setServerAddress(String serverAddress){
		_serverAddress = serverAddress;
	}
	
	public String getServerAddress(){
		return _serverAddress;
	}
	
	public void setServerPort(int serverPort){
		_serverPort = serverPort;
	}
	
	public int getServerPort(){
		return _serverPort;
	}
	
    public void setPhoneName(String name) {
        _phoneName = name;
    }

    public String getPhoneName() {
        return _phoneName;
    }

	public void setPushSetting(int setting){
		_pushSetting = setting;
	}
	
	public int getPushSetting(){
		return _pushSetting;
	}
	
	public void setEMail(String eMail) {
		_eMail = eMail;
	}
	
	public String getEMail() {
		return _eMail;
	}
	
	public void setEMailSetting(int setting) {
		_eMailSetting = setting;
	}
	
	public int getEMailSetting(){
		return _eMailSetting;
	}	
}
