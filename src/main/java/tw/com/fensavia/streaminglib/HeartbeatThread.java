package tw.com.fensavia.streaminglib;

import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Bridges a local TCP socket and the native pseudo-TCP session in both directions. Bytes read from
 * the accepted local client go out through send. Bytes returned by recv are written back to that
 * client on a separate thread.
 */
public class HeartbeatThread extends Thread {
	private ByteBuffer data;
	private Handler handler;
	private volatile boolean running = true;
	private SocketChannel socketChannel;
	private int timeoutCoumt = 0;
	private boolean timeoutEnable = true;
	private boolean heartbeatEnable = false;
	
	
	public HeartbeatThread(SocketChannel socketChannel,Handler handler) {
		this.socketChannel = socketChannel;
		this.handler = handler;
		this.setName("heartbeatThread");
	}
	
	public void setTimeoutEnable(boolean enable){
		this.timeoutEnable = enable;
	}
	
	public void resetTimeout(){
		timeoutCoumt = 0;
	}
	
	public void setHeartbeatEnable(boolean enable){
		this.heartbeatEnable = enable;
	}
	
	@Override
	public void run() {
		try {
			int count = 0;
			data = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
			data.putInt(8);
			data.putShort((short)4);
			data.putShort((short)0);
			data.flip();
			while(running){
				sleep(10000);
				if(heartbeatEnable){
					data.rewind();
					handler.obtainMessage(MessageType.SendCommand.ordinal(), 0, 0,data).sendToTarget();
					timeoutCoumt++;
					if(timeoutCoumt >= 3 && timeoutEnable) {
						Log.d(this.getName(),"heartbeat timeout...");
						handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
					}
				}
				count = (count+1)%3;
				if(!heartbeatEnable){
					count=0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
