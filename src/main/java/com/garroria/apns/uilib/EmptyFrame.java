/*
 * Provides a placeholder frame that shows the empty_frame layout and carries a channel number; a
 * click posts a FrameOnClick message to MainActivity.handler with this view as the object, so the
 * handler can read its channel.
 */
package com.garroria.apns.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import tw.com.fensavia.streaminglib.MessageType;

public class EmptyFrame extends RelativeLayout{
	private int channel;
	
	public EmptyFrame(Context context) {
		super(context);	
		init(context);
	}
	
	public EmptyFrame(Context context, AttributeSet atts) {
		super(context, atts);
		init(context);
	}
	
	private void init(final Context context){
		LayoutInflater layoutInflater = LayoutInflater.from(context); 
		// The layout is inflated without a parent and then added as this view's only child.
		addView(layoutInflater.inflate(R.layout.empty_frame, null, false));
		setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				MainActivity.handler.obtainMessage(MessageType.FrameOnClick.ordinal(), EmptyFrame.this).sendToTarget();
			}
		});		
	}
	
	/**
	 * Removes any touch listener whatever enable is.
	 */
	public void toggleImageViewOnTouchListener(boolean enable){
		setOnTouchListener(null);
	}
	
	public void setChannel(int ch) {
		channel = ch;
	}
	
	public int getChannel(){
		return channel;
	}
}
