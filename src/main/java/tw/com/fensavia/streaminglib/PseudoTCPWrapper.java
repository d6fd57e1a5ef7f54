/*
 * Bridges a local TCP connection to a connection run by the native pseudotcp_jni library. run
 * opens a server socket on a system-chosen local port, posts its address as StartTCPConnection,
 * accepts one client, then calls native init and connect and reports UDPConnecting, UDPConnected
 * or UDPConnectionFail. After that run copies bytes read from the socket into native send, while a
 * second thread copies native recv output into the socket. The running flag stops both loops; quit
 * or connectClose end the session from another thread.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class PseudoTCPWrapper  extends HandlerThread {
	
	private volatile boolean running = true;
	/**
	 * Set just before the native close is called, by run's finally, quit or connectClose; the
	 * receive thread reads it to tell a local shutdown from a lost link.
	 */
	private boolean pseudotcpClosed = false;
	/**
	 * 64 KiB heap buffer for socket-to-native copies; its backing array starts at offset 0, so
	 * buffer.array() with a byte count passes exactly the bytes read.
	 */
	private ByteBuffer buffer;
	private int conv,port;
	private Handler handler;
	private SocketChannel socketChannel;
	private ServerSocketChannel serverSocketChannel;
	private InetSocketAddress remoteAddress,localAddress;
	private Selector socketSelector;
	/**
	 * When true, quit waits for run to end before closing; connectClose clears it so quit returns
	 * without joining.
	 */
	private boolean threadJoin = true;
	private Thread recvThread;
	
	static {
        System.loadLibrary("pseudotcp_jni");
    }
	
    /* Native methods implemented by the 'pseudotcp_jni' library. */
    public static native int init(int conv,int port);
    public static native int connect(String ip,int port,int timeout);
    public static native int send(byte[] data,int size,int timeout);
    public static native int recv(byte[] out,int size,int timeout);
    public static native int close();
    public static native int getErrno();
    
	public PseudoTCPWrapper(String name, Handler handler,InetSocketAddress remoteAddress,int conv,int port) {
		super(name);
		this.handler = handler;
		this.remoteAddress = remoteAddress;
		this.conv = conv;
		this.port = port;
		buffer = ByteBuffer.allocate(64*1024).order(ByteOrder.BIG_ENDIAN);
	}
	
	public void setAddress(InetSocketAddress address){
		localAddress = address;
	}
	
	@Override
	public void run() {
		try {
			socketSelector = Selector.open();
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			serverSocketChannel.socket().setReuseAddress(true);
			serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(),0));
			serverSocketChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
			//send to streaming
			Bundle data = new Bundle();
			data.putString(StreamingConstants.StartTCPConnection_RemoteIP, serverSocketChannel.socket().getInetAddress().getHostAddress());
			data.putInt(StreamingConstants.StartTCPConnection_RemotePort, serverSocketChannel.socket().getLocalPort());
			Message msg = handler.obtainMessage(MessageType.StartTCPConnection.ordinal());
			msg.setData(data);
			msg.sendToTarget();
			int readyChannels = socketSelector.select();
			Log.d(this.getName(),"readyChannels = " + readyChannels);
			Set<SelectionKey> selectedKeys = socketSelector.selectedKeys();
			Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
			while(keyIterator.hasNext())
			{
				SelectionKey key = keyIterator.next();
	            keyIterator.remove();
	            if(key.isAcceptable())
	            {
	            	Log.d(this.getName(),"accept");
	            	socketChannel = serverSocketChannel.accept();
	            	socketChannel.configureBlocking(false);
	            	// Closing the accept selector drops the server channel's registration, so the
	            	// fresh selector watches only the accepted client for reads.
	            	socketSelector.close();
	            	socketSelector = Selector.open();
	            	socketChannel.register(socketSelector, SelectionKey.OP_READ);
	            }
			}
			Log.d(this.getName(),"init");
			if ( -1 == init(conv,port)){
				handler.obtainMessage(MessageType.UDPConnectionFail.ordinal(), "Initialize UDP fail").sendToTarget();
			}
			else {
				Log.d(this.getName(),"connecting...");
				handler.obtainMessage(MessageType.UDPConnecting.ordinal(), remoteAddress).sendToTarget();
				// connect runs only after init succeeded; a -1 from either is reported as
				// UDPConnectionFail with a text reason as the message object.
				if ( -1 == connect(remoteAddress.getAddress().getHostAddress(), remoteAddress.getPort(),5)){
					handler.obtainMessage(MessageType.UDPConnectionFail.ordinal(), "Connection fail").sendToTarget();
				}
				else {
					handler.sendEmptyMessage(MessageType.UDPConnected.ordinal());
					startRecvThread();
					while(running){
						if (socketSelector.select() != 0){
							selectedKeys = socketSelector.selectedKeys();
							keyIterator = selectedKeys.iterator();
							while(keyIterator.hasNext())
							{
								SelectionKey key = keyIterator.next();
					            if(key.isReadable())
					            {
					            	// read returns -1 when the client has closed its end; that
					            	// ends the session and the finally block closes everything.
					            	int result = socketChannel.read((ByteBuffer)buffer.clear());
					            	if( -1 == result){
					            		Log.e(this.getName(),"SocketChannel read fail");
					            		running = false;
					            		break;
					            	}
				            		if( -1 == send(buffer.array(),result,5)){
				            			Log.e(this.getName(),"Pseudo TCP send fail");
				            			running = false;
				            			break;
				            		}
					            }
					            keyIterator.remove();
				            }
				        }
					}
				}
			}
		 
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			running = false;
			if(socketSelector != null)
				try {
					socketSelector.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if(serverSocketChannel != null)
				try {
					serverSocketChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(socketChannel != null)
				try {
					socketChannel.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			if(!pseudotcpClosed){
				pseudotcpClosed = true;
				try {
					close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public boolean quit() {
		running = false;
		Log.d(this.getName(),"recvThread.interrupt()");
		try {
			if (recvThread != null)
				recvThread.interrupt();
			// running is read only between selects, so a select waiting for data is woken.
			if (socketSelector != null)
				socketSelector.wakeup();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (threadJoin) {
			Log.d(this.getName(),"join");
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(socketSelector != null)
			try {
				socketSelector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if(serverSocketChannel != null)
			try {
				serverSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if(socketChannel != null)
			try {
				socketChannel.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		if(!pseudotcpClosed){
			pseudotcpClosed = true;
			try {
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(this.getName(),"super.quit");
		return super.quit();
	}
	
	/**
	 * Ends the session without waiting: stops the loops, marks that quit must not join, and closes
	 * the native side at once, which also keeps the receive thread from posting Disconnection when
	 * it sees the flag.
	 */
	public void connectClose(){
		running = false;
		threadJoin = false;
		if(!pseudotcpClosed){
			pseudotcpClosed = true;
			try {
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void startRecvThread(){
		recvThread = new Thread("RT"){
			@Override
			public void run() {
				ByteBuffer buff = ByteBuffer.allocate(4096);
				try {
					while(running){
						buff.clear();
						// recv fills at most 4096 bytes; the limit below marks how many are valid
						// so write sends only those.
						int result = recv(buff.array(),buff.capacity(),30);
						if( -1 == result){
		            		Log.e(this.getName(),"Pseudo TCP recv fail");
		            		break;
		            	}
						buff.limit(result);
						// The socket is non-blocking, so one write may send only part of the data;
						// the loop repeats until all bytes are out.
						while(buff.remaining()>0){
							socketChannel.write(buff);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Disconnection is posted only when the loop ended without this class having
				// closed the native side, as after a recv failure or a socket write error.
				if(!pseudotcpClosed)
					handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
			}
			
		};
		recvThread.start();
	}
}
