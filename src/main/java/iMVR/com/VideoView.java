/*
 * Decodes an H.264 byte stream from a local file or a TCP socket on a background thread, and shows
 * each decoded frame in a fixed 240x144 view. NetVideo or FileVideo stores the source and starts
 * the thread. run reads 2 KB chunks, and MergeBuffer splits them at 00 00 00 01 start codes into
 * NalBuf using the rolling mTrans window. Each complete unit goes to the native decoder, which
 * writes pixels into mPixel, and onDraw later copies mPixel into VideoBit on the UI thread. While
 * bRecord is set, units are also appended to a file.
 */
package iMVR.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Random;

class VideoView extends View implements Runnable{
	
	static {
		System.loadLibrary("iMVR");
	}
	
	Bitmap mBitQQ  = null;
	Paint mPaint  = null;
	Bitmap mSCBitmap  = null;
	Canvas mCanvas  = null;
	
	/**
	 * Frame buffer shared between threads: the decoder thread writes it and onDraw reads it
	 * through buffer. Only the first 240*144*2 bytes fill the RGB_565 bitmap.
	 */
	byte[] mPixel = new byte[240*160*4];
	ByteBuffer buffer = ByteBuffer.wrap(mPixel);
	Bitmap VideoBit =  Bitmap.createBitmap(240,144, Bitmap.Config.RGB_565);
	
	/**
	 * Holds the last four bytes seen, shifted in one at a time, and equals 1 when they were 00 00
	 * 00 01. Because it is a field, a start code split across two reads is still found.
	 */
	int mTrans = 0x0f0f0f0f;
	boolean bNetwork =false;

	boolean bRecord = false;
	/**
	 * Ends the read loop in run, and is set when the source cannot be opened.
	 */
	boolean stopflag = false;
	String IP;	
	String PORT;
	String PathFileName;
	int chan;
	int chans;
	
	
	public VideoView(Context context) 
	{
		super(context);
		CommonInit();
	}
	
	public VideoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		CommonInit();
	}
	
	private void CommonInit() {
        for(int i=0;i<mPixel.length;i++)
        {
        	mPixel[i]= 0;
        }
		
	}

	/**
	 * Stores the connection settings, then starts a decoding thread; run reads these fields, so
	 * they must be set before start.
	 */
	public void NetVideo(String ip,String port,int channel,int tchan){
		bNetwork =true;	
		IP=ip;	
		PORT =port;
		chan = channel;
		chans = tchan;
		new Thread(this).start();
	}
	
	public void  FileVideo(String path_filename){
		bNetwork =false;			
		PathFileName = path_filename;
		
		new Thread(this).start();	
	}	

	@Override
	protected void onMeasure(int wMs, int hMs) {
	    // The view is always 240x144, the size of VideoBit, whatever the parent offers.
	    setMeasuredDimension(240,144);
	}

@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 // copyPixelsFromBuffer advances the buffer position, so without rewind the next frame
		 // would start past the end of the pixel data.
		 buffer.rewind();
		 VideoBit.copyPixelsFromBuffer(buffer);
		 
		 canvas.drawBitmap(VideoBit, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch so it does not reach other views.
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return true;
	}

	// Copies bytes until a 00 00 00 01 start code has been seen; returns the number of bytes consumed
	int MergeBuffer(byte[] NalBuf,int NalBufUsed,byte[] SockBuf,int SockBufUsed,int SockRemain)
	{  
  		int  i = 0;
		byte Temp;
		// Stops at the end of the available socket bytes or when NalBuf is full. Example: bytes AA
		// 00 00 00 01 BB return 5 and leave BB for the next call, since the i++ counts the 01 that
		// completed the code.
		for(i=0;i<SockRemain && i+NalBufUsed<NalBuf.length;i++){			
			Temp= SockBuf[i+SockBufUsed];			
			NalBuf[i+NalBufUsed]=Temp;
			mTrans <<= 8;
			mTrans |= Temp;

			if(mTrans == 1){
				i++;
				break;
			}
		}
		return i;	
	}
    public native int InitDecoder();
    public native int DecoderNal(byte[] in,int insize, byte[] out);
    public native int NullVideo(byte[] in,int insize);      
    public native int DecoderNull(byte[] in,int insize, byte[] out);
    public native int	UninitDecoder();  

	public void run() {
		Socket sock = null;
		InputStream is = null;
		OutputStream os = null;
		
		FileInputStream fileIS = null;
		FileOutputStream fileOS = null;
		
		int pp;
		int len;

		boolean bFirst = true;
		boolean bFindSPS = true;
		boolean bDropNal = false;
		
		int bytesSockBuf = 0;		
		int NalBufUsed=0;
		int SockBufUsed=0;		
		// NalBuf holds one unit of up to 40 KB, and SockBuf holds one 2 KB read.
		byte [] NalBuf  = new byte[1024*40];
		byte [] SockBuf = new byte[1024*2];
		
		
		InitDecoder();
					
		try {
   			if(bNetwork == false){
   				fileIS =  new  FileInputStream( PathFileName);
   			}else{
   	   			pp  = Integer.parseInt(PORT);
   	   			// The video stream is served on the given port plus 5.
   	   			sock = new Socket(IP,pp+5);  // PORT  + 5
    			is = sock.getInputStream();
    			os = sock.getOutputStream();
    			
    			Random random = new Random();
    			int rd1 = random.nextInt();
    			// The 16-byte request is built as follows: byte 0 selects the channel (chan+4 when
    			// there is more than one channel, else chans), bytes 4 to 6 are the low three
    			// bytes of a random number, and bytes 8 to 15 spell Request with a trailing zero.
    			if (chans >1)  
    				SockBuf[0] = (byte)( chan + 4);
    			else 
    				SockBuf[0] = (byte)( chans );
    			
    			SockBuf[1] = 0;
    			SockBuf[2] = 0;
    			SockBuf[3] = 0;  
    			
    			SockBuf[4] = (byte)rd1;
    			SockBuf[5] = (byte)(rd1>>8);
    			SockBuf[6] = (byte)(rd1>>16);
    			SockBuf[7] = 0; 
    			
    			SockBuf[8] = 'R';
    			SockBuf[9] = 'e';
    			SockBuf[10] = 'q';
    			SockBuf[11] = 'u';
    			SockBuf[12] = 'e';
    			SockBuf[13] = 's';
    			SockBuf[14] = 't';
    			SockBuf[15] = 0;    			
    			os.write(SockBuf,0,16);
   			}
   			
		} catch (IOException e) {stopflag = true;}
	
	// Runs until stopflag is set, the stream cannot be opened, or a read fails or returns 0 or less.
	while(!stopflag && !Thread.currentThread().isInterrupted()){
		try {
			
   			if( bNetwork ==false){
   					bytesSockBuf=fileIS.read(SockBuf, 0 , SockBuf.length);
   			}else {
   				bytesSockBuf = is.read(SockBuf, 0, SockBuf.length);
   			}    			
   		} catch (IOException e) {bytesSockBuf = 0;} 
   		if (bytesSockBuf<=0){
   			break;
   		}    	    		   			
    		    		
   		SockBufUsed=0;    					    				
		while( bytesSockBuf-SockBufUsed >0 ){			
			len = MergeBuffer(NalBuf,NalBufUsed,SockBuf,SockBufUsed,bytesSockBuf-SockBufUsed);
			NalBufUsed += len;
			SockBufUsed += len;			
			// When NalBuf is full and no start code was found, the partial unit is discarded.
			// bDropNal then makes the next completed unit be skipped too, since it lacks its
			// beginning.
			if(NalBufUsed >= NalBuf.length && mTrans != 1){
				// unit does not fit into NalBuf: discard it up to the next start code
				bDropNal = true;
				NalBufUsed = 0;
			}
			while(mTrans == 1){
				// This reset stops the start-code bytes already copied from matching again, so a
				// new match needs four fresh bytes.
				mTrans = 0xFFFFFFFF;
				if(bDropNal == true){
					bDropNal = false;
				}else if(bFirst == true){
					bFirst = false;
				}else{
								
					if(bFindSPS == true){ // decoder first must find SPS/PPS
						// NalBuf[4] is the header byte after the start code, and its low five bits
						// are 7 for a sequence parameter set (0x67 & 0x1f = 7). Units are dropped
						// until one arrives, and the break leaves the loop with NalBuf already
						// reset.
						if((NalBuf[4] & 0x1f) != 7){
							NalBufUsed = 0;
							NalBuf[0]=(byte)NalBufUsed;
							NalBuf[1]=0;
							NalBuf[2]=0;
							NalBuf[3]=1;
							NalBufUsed=4;
							break;
						}else{
							bFindSPS = false; 
						}
					}		    

	    	        // A file is opened on the first unit after bRecord is set, and tried again on
	    	        // each unit while it cannot be; it is closed once bRecord is cleared or the
	    	        // stream ends.
	    	        if( bRecord == true){
	 	    	        if ( fileOS == null )
	    			    try {      
	    			          Calendar ca = Calendar.getInstance();
   			                  int mYear = ca.get(Calendar.YEAR);
	    			          int mMonth = ca.get(Calendar.MONTH);
	    			          int mDay = ca.get(Calendar.DAY_OF_MONTH);
	     	    			  int mHour = ca.get(Calendar.HOUR_OF_DAY);    
	     	    			  int mMinute = ca.get(Calendar.MINUTE);    
	     	    			  int mSecond = ca.get(Calendar.SECOND); 		    
	    			          String nYear = String.valueOf(mYear);
	    			          String nMonth = String.valueOf(mMonth);
	    			          String nDay = String.valueOf(mDay);
	    			          String nHour = String.valueOf(mHour);
	    			          String nMinute = String.valueOf(mMinute);
	    			          String nSecond = String.valueOf(mSecond);
	    			          if(mMonth<10)
	    			        	  nMonth="0"+String.valueOf(mMonth);
	    			          if(mDay<10)
	    			        	  nDay="0"+String.valueOf(mDay);
	    			          if(mHour<10)
	    			        	  nHour="0"+String.valueOf(mHour);
	    			          if(mMinute<10)
	    			        	  nMinute="0"+String.valueOf(mMinute);  
	    			          if(mSecond<10)
	    			        	  nSecond="0"+String.valueOf(mSecond); 
	    			          // The month is Calendar's zero-based value, so 08:05:03 on 3 March
	    			          // gives /sdcard/0203080503.h264.
	    			          String filename="/sdcard/"+nMonth+nDay+nHour+nMinute+nSecond+".h264";
	    					  fileOS = new FileOutputStream( filename);
	    				  } catch(FileNotFoundException e1) { e1.printStackTrace();}
	    			// Writes the unit with its leading start code but without the 4 start-code
	    			// bytes of the next unit at the end.
	    			if ( fileOS != null )try {fileOS.write(NalBuf,0,NalBufUsed-4);fileOS.flush();}catch(IOException e){e.printStackTrace();}
	    		}else{
	    				if ( fileOS != null )try {fileOS.close();} catch (IOException e) {}
	    			fileOS = null;
	    		}	    				
					// send video data to decoder						
						if ((DecoderNal(NalBuf,NalBufUsed-4, mPixel)  > 0) ){
						// Reached when DecoderNal returns a positive value for the unit minus its
						// trailing 4 bytes; postInvalidate schedules onDraw from this worker
						// thread.
						postInvalidate();
					}  
				}
				// Seeds NalBuf with the start code just consumed, so the next unit keeps its
				// prefix and its header lands at index 4.
				NalBuf[0]=0;
				NalBuf[1]=0;
				NalBuf[2]=0;
				NalBuf[3]=1;
				NalBufUsed=4;
			}  
		}	
	}			   			
   			
		// Closes whichever streams were opened, then frees the decoder set up by InitDecoder.
		try {    			
   			if (fileIS != null)	fileIS.close();   				   	
   			if (fileOS != null)	fileOS.close();
   			if (os!=null) os.close();   				   	
   			if (is!=null) is.close();
   			if (sock!=null) sock.close();
   		} catch (IOException e) { 
   			e.printStackTrace(); 
   		}    	   
   		UninitDecoder();
	} 
 }
