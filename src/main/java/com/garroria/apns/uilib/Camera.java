/*
 * Drives one video channel: a Decoder reads from the given pipe source channel, and each decoded
 * frame passed to updateImage is shown in the bound ImageView and copied into a frame-sized bitmap
 * that takePhoto saves as JPEG. Call setView before updateInfo, and follow each resume with a
 * pause. While resumed, a timer posts an info message for this channel to MainActivity.handler
 * every second, and updateInfo turns the frame and byte counts into per-interval rates.
 * changeResolution rebuilds the buffers and replaces the decoder. The playback constructor creates
 * no decoder and no bitmaps, so setDecoder must supply the decoder.
 */
package com.garroria.apns.uilib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Pipe.SourceChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.fensavia.streaminglib.Decoder;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PlaybackDecoder;
import tw.com.fensavia.streaminglib.Size;

public class Camera 
{
	/**
	 * frameCount grows in updateImage and byteCount in addByteCount; the previous* values hold the
	 * totals at the last rate update, so each difference is one interval's rate.
	 */
	private int channel, frameCount = 0, byteCount, previousFrameCount, previousByteCount;
	private ImageView imageView;
	private TextView textViewCh, textViewRes, textViewFps, textViewQuality, textViewKBps;
	private Timer timerFps;
	private Decoder decoder;
	private Size size;
	/**
	 * Reused for every record-icon overlay, so each overlaid frame replaces the previous one in
	 * the same bitmap.
	 */
	private Bitmap bmOverlay;
	private Canvas overlayCanvas;
	
	private Activity _myActivity;
	/**
	 * Stays null when built by the playback constructor, which makes takePhoto do nothing.
	 */
	private Bitmap takePhotoImage = null;
	private Canvas takePhotoCanvas = null;
	private Bitmap noSignalImage;	
	private boolean isPlayback = false;
	private boolean drawRecordIcon = false;
	private boolean isRecrod 	= false;
	
	//recordIcon bmp
	private Bitmap recordBitmap;
	/**
	 * Base icon size before the showCameras multiplier, kept so setShowCameras can rescale from
	 * it.
	 */
	private int recordIconHeight,recordIconWidth ;
	private int showCameras = 4;
	private final int recordIconOffsetX =20;		//record icon offset x point 
	private final int recordIconOffsetY =20;	//record icon offset y point
	
	private String savePicturePath ="";
	
	public Camera(Activity activity, int channel, int width, int height, SourceChannel packetSource){		
		this.channel = channel;
		this.size = new Size(width,height);	
		decoder = new Decoder("D"+channel, MainActivity.handler, channel, width, height,  packetSource);
		this._myActivity 	= activity;
		
		recordBitmap 		= BitmapFactory.decodeResource(_myActivity.getResources(), R.drawable.record);
		
		Bitmap tempBitmap = recordBitmap;
				
		// Icons under 25 px are enlarged by 1.8 before quartering: a 24x24 icon gives (int)43.2/4
		// = 10, then 40x40 at showCameras 4; a 100x100 icon gives 25, then 100x100.
		if(recordBitmap.getHeight()<25 || recordBitmap.getWidth()<25)
		{
			recordIconHeight 	= (int)(tempBitmap.getHeight()*1.8)/4;
			recordIconWidth 	= (int)(tempBitmap.getWidth()*1.8)/4;
		}
		else 
		{
			recordIconHeight 	= tempBitmap.getHeight()/4;
			recordIconWidth 	= tempBitmap.getWidth()/4;
		}
		
		recordBitmap = Bitmap.createScaledBitmap(tempBitmap, 		
						recordIconWidth*showCameras, 
						recordIconHeight*showCameras, 
						true);
		
		// createScaledBitmap can return its source unchanged, so only a distinct original is
		// recycled.
		if(tempBitmap != recordBitmap)
			tempBitmap.recycle();
		
		
		
		bmOverlay 	= Bitmap.createBitmap(width, height, Config.ARGB_8888);
		overlayCanvas 		= new Canvas(bmOverlay);   
		
		takePhotoImage 		= Bitmap.createBitmap(width, height, Config.ARGB_8888);
		takePhotoCanvas 	= new Canvas(takePhotoImage);
		
		drawRecordIcon 		= _myActivity.getResources().getBoolean(R.bool.DrawRecordIconOnFrame);
	}
	
	public Camera(Activity activity, int channel,  SourceChannel packetSource){	
		this(activity,channel,640,480,packetSource);
	}
	
	public Camera(Activity activity, int channel,  SourceChannel packetSource, boolean isPlayback){	
		this(activity,channel,640,480,packetSource, isPlayback);
	}
	
	/**
	 * Unlike the four-size live constructor, this one builds no icon, overlay or photo bitmaps and
	 * never reads DrawRecordIconOnFrame, so its frames are never overlaid or saved.
	 */
	public Camera(Activity activity, int channel, int width, int height, SourceChannel packetSource, boolean isPlayback){		
		this.channel = channel;
		this.size = new Size(width,height);	
		this.isPlayback = isPlayback;
		if (!isPlayback) {
			decoder = new Decoder("D"+channel, MainActivity.handler, channel, width, height,  packetSource);
		}
		
		this._myActivity 	= activity;		
	}
	
	public void setSavePath(String prePath)
	{
		// Channel 0 gives "<prePath>/CH1"; mkdir creates only this last directory.
		savePicturePath = prePath+"/CH"+(channel+1);
		
		File path = new File(savePicturePath);
		if(!path.exists())
		{
			path.mkdir();
		}
	}
	
	/**
	 * Labels must be bound here before updateInfo, which uses them without null checks.
	 */
	public void setView(RelativeLayout view)
	{
		imageView = (ImageView)view.findViewById(R.id.imageView);		
		textViewCh = (TextView)view.findViewById(R.id.textViewCh);
		textViewFps = (TextView)view.findViewById(R.id.textViewFps);
		textViewKBps = (TextView)view.findViewById(R.id.textViewKBps);		
		textViewRes = (TextView)view.findViewById(R.id.textViewRes);
		textViewQuality = (TextView)view.findViewById(R.id.textViewQuality);
		
		noSignalImage = generateNoSignalImage();
		
		if (isPlayback) {
			updateInfo();
		}
		
		textViewCh.setTextColor(Color.WHITE);
		textViewFps.setTextColor(Color.WHITE);
		// The FPS label is hidden but still updated.
		textViewFps.setVisibility(View.GONE);
	}
	
	/**
	 * With the view references dropped, updateImage and showNoSignal skip drawing and the rate
	 * methods still rebase their counts.
	 */
	public void removeView()
	{
		noSignalImage = null;
		textViewQuality = null;
		textViewRes = null;
		textViewKBps = null;
		textViewFps = null;
		textViewCh = null;
		imageView = null;
	}
	
	public int getFrameCount(){
		return frameCount;
	}
	
	public ImageView getImageView(){
		return imageView;
	}
	
	
	public Size getSize(){
		return size;
	}
	
	public void setDecoder(Decoder decoder){
		// Live cameras keep the decoder made in their constructor and ignore this.
		if (isPlayback) {
			this.decoder = decoder;
		}
	}
	
	public Decoder getDecoder(){
		return decoder;
	}
	
	public TextView getFpsText(){
		return textViewFps;
	}
	
	public void start(){
		try{
			decoder.start();		
		}catch(Exception e){
			// Failures, including a missing decoder, are only printed.
			e.printStackTrace();
		}
	}
	
	public void resume(){		
		timerFps = new Timer();
		// The first run is after 1 s, then every 1 s; the channel rides in arg1 so the handler
		// knows which camera to refresh.
		timerFps.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isPlayback) {
					MainActivity.handler.obtainMessage(MessageType.PlaybackUpdateInfo.ordinal(), channel, 0).sendToTarget();
				}else{
					MainActivity.handler.obtainMessage(MessageType.UpdateInfo.ordinal(), channel, 0).sendToTarget();
				}
			}
		}, 1000 ,1000);
	}
	
	public void pause(){
		// Expects a preceding resume; timerFps is null otherwise.
		timerFps.cancel();
		timerFps.purge();
		timerFps = null;		
	}
	
	public void stop(){
		try{
			decoder.quit();
			// A cleared decoder must be replaced before start, changeResolution or the resolution
			// getters are used again.
			decoder = null;
			if(imageView != null)
			{				
				imageView.setImageBitmap(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Non-positive sizes are ignored. The view is cleared and the decoder quit before any buffer
	 * is recycled, so nothing still draws into a recycled bitmap.
	 */
	public void changeResolution(int width, int height){
		if(width>0 && height >0)
		{
			if(imageView != null)
			{				
				imageView.setImageBitmap(null);
			}
			
			decoder.quit();
			
			Bitmap temp;
			//overlay
			temp = bmOverlay;	  	
		  	// Only buffers that already exist are rebuilt, so a playback camera stays without
		  	// them; the new bitmap is made before the old one is recycled.
		  	if(temp != null){
		  		bmOverlay 	= Bitmap.createBitmap(width, height, Config.ARGB_8888);
		  		overlayCanvas = new Canvas(bmOverlay);
		  		temp.recycle();
		  	}		  	
		  	
		  	//take picture
			temp = takePhotoImage;	  	
		  	if(temp != null){
		  		takePhotoImage 		= Bitmap.createBitmap(width, height, Config.ARGB_8888);
		  		takePhotoCanvas 	= new Canvas(takePhotoImage);
		  		temp.recycle();
		  	}	
		  	
		  	//recordIcon 
		  	temp = recordBitmap;
		  	if(temp != null){
		  		recordBitmap 		= BitmapFactory.decodeResource(_myActivity.getResources(), R.drawable.record);
		  		
		  		Bitmap tempBitmap = recordBitmap;
		  		
		  		// Here enlargement also needs a stream wider than 400: a 24 px icon at width 352
		  		// gets 24/4 = 6 instead of 10.
		  		if((recordBitmap.getHeight()<25 || recordBitmap.getWidth()<25) && (width>400))
		  		{
		  			recordIconHeight 	= (int)(tempBitmap.getHeight()*1.8)/4;
		  			recordIconWidth 	= (int)(tempBitmap.getWidth()*1.8)/4;
		  		}
		  		else
		  		{
		  			recordIconHeight 	= tempBitmap.getHeight()/4;
		  			recordIconWidth 	= tempBitmap.getWidth()/4;
		  		}
		  		
		  		
		  		recordBitmap = Bitmap.createScaledBitmap(tempBitmap, 		
						recordIconWidth*showCameras, 
						recordIconHeight*showCameras, 
						true);		  		
		  		
		  		if(tempBitmap != recordBitmap)
					tempBitmap.recycle();
		  		
		  		// temp is the previously scaled icon.
		  		if(temp != recordBitmap)
		  			temp.recycle();
		  	}
		  	
		  	
		  	if (isPlayback) {
		  		// The replacement keeps the old decoder's name and source channel.
		  		decoder = new PlaybackDecoder(decoder.getName(), MainActivity.handler, channel, width, height,  decoder.getSourceChannel());
		  	}else{
		  		decoder = new Decoder(decoder.getName(), MainActivity.handler, channel, width, height,  decoder.getSourceChannel());				
		  	}
		  	decoder.start();
		  	size = new Size(width,height);
		}
	}
	
	public void addByteCount(int bytes){
		byteCount+=bytes;
	}
	
	/**
	 * Each call reports the change since the previous call, one second apart when driven by the
	 * timer.
	 */
	public void updateInfo(){	
		textViewCh.setText("CH "+(channel+1));
		updateFps();
		updateKBps();
		textViewRes.setText(size.toString());
		textViewQuality.setText("");
		
	}
	
	public void clearFps(){
		if (textViewFps != null) {
			textViewFps.setText("0/s");
		}
		// Rebasing here makes the next updateFps count only frames shown after this call.
		previousFrameCount = frameCount;
	}
	
	public void updateKBps(){
		// Integer division truncates: 3000 bytes shows "2KB/s", 900 shows "900B/s".
		int KBps = byteCount-previousByteCount;
		if(textViewKBps!=null){
			if(KBps < 1024){
				textViewKBps.setText(KBps+"B/s");
			}else{
				textViewKBps.setText(KBps/1024+"KB/s");
			}
		}
		previousByteCount = byteCount;
	}
	
	public void updateFps(){
		int fps = frameCount-previousFrameCount;
		if(textViewFps!=null){
			textViewFps.setText(fps+"/s");
		}
		previousFrameCount = frameCount;
	}
	public void recycleImage(Bitmap image){
		decoder.presentation().recycledBitmap(image);
	}	
	public void updateImage(Bitmap image){
		try{						
			if(imageView != null && !image.isRecycled()){
				if(takePhotoCanvas != null)
					takePhotoCanvas.drawBitmap(image, new Matrix(), null); //for store an image.(we don't need to get a new image to store to storage)				
				Bitmap bitmapImate = image;	
				if(isRecrod && drawRecordIcon)
				{
					bitmapImate = overlay(image,recordBitmap);
				}
					
				imageView.setImageBitmap(bitmapImate);
				imageView.invalidate();
				// The frame goes back to the decoder's presentation after it is handed to the
				// view.
				decoder.presentation().recycledBitmap(image);
			}			
			// Counted even when no view is bound or the frame is already recycled, as long as
			// nothing above throws.
			frameCount++;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@SuppressLint("SimpleDateFormat")
	public String takePhoto() {
		// Saves only after at least one frame since the last showNoSignal; a playback camera has no
		// photo image and skips. Returns null when saved or skipped, and the exception message on
		// failure. Names have one-second resolution, so two shots in the same second write to the
		// same file.
		if (frameCount > 0 && takePhotoImage != null) {			
			// Files are named <savePicturePath>/yyyyMMdd_HHmmss.jpg and written at JPEG quality
			// 80.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date curDate =   new  Date(System.currentTimeMillis()); 
			String   DateStr   =   formatter.format(curDate);  
			
			File picFile = new File(savePicturePath+
					File.separator+
					DateStr+".jpg");
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(picFile));
				takePhotoImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush(); 
				out.close();
				
				scanMedia(picFile.getPath());								
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				// Opening failures arrive as FileNotFoundException above, so out is already
				// assigned whenever this branch runs.
				try {
					out.close();
				} catch (IOException closeFailed) {
					closeFailed.printStackTrace();
				}
				return e.getMessage();
			}
		}
		return null;
	}

	/**
	 * A 352x288 dark-grey image with the no-signal text centred horizontally, its baseline at y
	 * 144.
	 */
	private Bitmap generateNoSignalImage() 
	{
		Bitmap bitmap = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF303030);
		Canvas canvasTemp = new Canvas(bitmap);
		Paint p = new Paint();
		p.setTextSize(30);
		p.setTextAlign(Align.CENTER);
		p.setColor(Color.WHITE);
		
		canvasTemp.drawText(_myActivity.getBaseContext().getString(R.string.no_signal), 352/2, 288/2, p);
		
		return bitmap;
	}
	
	public void showNoSignal() 
	{
		// Zeroing frameCount makes takePhoto skip until the next frame, and zeroing
		// previousFrameCount keeps the next FPS delta non-negative.
		this.frameCount = 0;
		this.previousFrameCount = 0;
		
		if (imageView != null) {
			imageView.setImageBitmap(noSignalImage);
			imageView.invalidate();
		}
	}

	private void scanMedia(String path)
	{
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		// The media scanner indexes the new file so gallery apps can list it.
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		_myActivity.sendBroadcast(scanFileIntent);
	}
	
	public Bitmap getStoreImg()
	{
		return takePhotoImage;
	}
	
	public int getResolutionHight()
	{
		return decoder.getHeight();
	}
	
	public int getResolutionWidth()
	{
		return decoder.getWidth();
	}
	
	public void setRecord(boolean setRecord)
	{
		isRecrod = setRecord;
	}
	
	 public void setShowCameras(int cameras)
	 {
		 // 1 and 2 map to 2, 3 and 4 map to 4, and any other value keeps the current setting; a
		 // 25x25 base becomes 50x50 at 2.
		 switch(cameras)
		 {
		 case 1:
		 case 2:
			 showCameras = 2;
			 break;
		 case 3:
		 case 4:
			 showCameras = 4;
			 break;			 
		 }		 
		 Bitmap tempBitmap = recordBitmap;
		 // A playback camera has no record icon.
		 if(tempBitmap == null)
			 return;
		 recordBitmap = Bitmap.createScaledBitmap(tempBitmap,
				 recordIconWidth*showCameras, 
				 recordIconHeight*showCameras,
				 true);
		 if(tempBitmap != recordBitmap)
			 tempBitmap.recycle();
	 }
	
	/**
	 * The frame is drawn at the origin and the icon at (20, 20) onto the shared overlay, which has
	 * the stream's size.
	 */
	private Bitmap overlay(Bitmap frame, Bitmap icon) 
	{  				
		overlayCanvas.drawBitmap(frame, new Matrix(), null);
		overlayCanvas.drawBitmap(icon, recordIconOffsetX,recordIconOffsetY, null);
		
		//since the bmpOverlay image is being reuse for display images.
		return this.bmOverlay;
	}
}
