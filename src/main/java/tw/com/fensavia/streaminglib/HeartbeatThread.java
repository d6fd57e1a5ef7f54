package tw.com.fensavia.streaminglib;

import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Every 10 seconds, while the heartbeat is enabled, hands the heartbeat command to the handler as
 * SendCommand; from the third beat without an answer (see resetTimeout) it reports Disconnection
 * unless the timeout is disabled.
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
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
