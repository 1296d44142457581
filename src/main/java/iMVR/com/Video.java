/*
 * Plays one video, either a local file or a network stream, and in network mode runs an on-screen
 * panel that sends fixed-layout binary command frames to the device over a second TCP connection.
 * onCreate reads the launch extras, starts playback in VideoView, and wires a bitrate spinner and
 * sixteen buttons; most controls build a byte frame and hand it to sendCommand. The control socket
 * is opened only when the menu shows the panel. One single-thread executor does that connect and
 * every write and close, so they run in submission order off the UI thread. The device's reply to
 * the first request on that socket seeds the alarm, output and rate values, which changeState
 * turns into button labels.
 */
package iMVR.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Video extends Activity {
	/**
	 * Ids for the three options-menu items, Menu.FIRST onward, matched in onOptionsItemSelected.
	 */
	public static final int CONTROL_ID = Menu.FIRST;
	public static final int RETURN_ID = Menu.FIRST + 1;
	public static final int EXIT_ID = Menu.FIRST + 2;
	private VideoView vview;
	private String IP;
	private String PORT;
	/**
	 * chans is the device's channel count and chan the channel being shown. Together they give the
	 * channel byte of encoder frames, and chan alone is the PTZ target byte.
	 */
	private int chans;
	private int chan;
	/**
	 * Control connection to the device. These three are set and cleared only on the control thread
	 * and are null whenever no connection is open.
	 */
	Socket sock1 = null;
	OutputStream os1 = null;
	InputStream is1 = null;
	/** Does the control connection's network work in order, off the UI thread. */
	private final ExecutorService control = Executors.newSingleThreadExecutor();
	private short ARM_NEW_PTZ = 0x39;		//云台控制
	private short ARM_MB_ENCODECFG = 0x5B;		//设备编码参数
	private Spinner mRateSpinner;
	private Button videobutton00;
	private Button videobutton01;
	private Button videobutton10;
	private Button videobutton11;	
	private Button videobutton12;
	private Button videobutton13;	
	private Button videobutton20;
	private Button videobutton21;
	private Button videobutton22;
	private Button videobutton23;
	private Button videobutton24;
	private Button videobutton30;
	private Button videobutton31;	
	private Button videobutton32;
	private Button videobutton33;	
	private Button videobutton34;
	private List<String> rateList;
	private ArrayAdapter<String> adapter;
	/**
	 * rate holds the rate index from the device's reply, which is applied to the spinner. ifAlarm
	 * is the armed flag, 0 or 1, which videobutton00 flips.
	 */
	private int rate;
	private int ifAlarm;
	/**
	 * One 0/1 flag per output, indexes 0 to 3. Each is toggled by its button and overwritten from
	 * reply bytes 10, 12, 14 and 16.
	 */
	private int[] state=new int[4];	
	private int type=0;			//0:本地播放，1：网络播放	
	/**
	 * 1 once a control connect has been started; 0 before that and again after dropControl. It
	 * keeps SetControlsVisible from opening a second socket.
	 */
	private int bstates=0;
	private String PathFileName="";
	/**
	 * Spinner labels; a label's index is the rate index sent in byte 4 of the encoder frame.
	 */
	private static final String[] rateNames = {"16k bps","24k bps","32k bps","48k bps","64k bps"};
	private static final int[] rateCodes = {0x10,0x18,0x20,0x30,0x40};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		vview = findViewById(R.id.videoview);
		Bundle bundle = getIntent().getExtras();
		type=bundle.getInt("type");				
		if(type==0)			//0:本地播放
		{
			PathFileName=bundle.getString("file");
			vview.FileVideo(PathFileName);
		}
		else					//1：网络播放
		{
	        IP=bundle.getString("IP");
	        PORT=bundle.getString("PORT");
			// Only network mode reads these; in local mode chans and chan stay 0.
			chans=bundle.getInt("CHANNELS");
			chan=bundle.getInt("CHANNEL");
			vview.NetVideo(IP,PORT,chan,chans);
		}
		mRateSpinner=findViewById(R.id.videospinner);
		videobutton00=findViewById(R.id.videobutton00);
		videobutton01=findViewById(R.id.videobutton01);
		videobutton10=findViewById(R.id.videobutton10);
		videobutton11=findViewById(R.id.videobutton11);
		videobutton12=findViewById(R.id.videobutton12);
		videobutton13=findViewById(R.id.videobutton13);
		videobutton20=findViewById(R.id.videobutton20);
		videobutton21=findViewById(R.id.videobutton21);
		videobutton22=findViewById(R.id.videobutton22);
		videobutton23=findViewById(R.id.videobutton23);
		videobutton24=findViewById(R.id.videobutton24);
		videobutton30=findViewById(R.id.videobutton30);
		videobutton31=findViewById(R.id.videobutton31);
		videobutton32=findViewById(R.id.videobutton32);
		videobutton33=findViewById(R.id.videobutton33);
		videobutton34=findViewById(R.id.videobutton34);
		// All four outputs start off until the device's reply says otherwise.
		for(int i=0;i<state.length;i++)
		{
			state[i]=0;
		}
		
		rateList = new ArrayList<String>();
	    for (int i = 0; i < rateNames.length; i++) 
	    {
	    	rateList.add(rateNames[i]);
	    }	
	    adapter=new ArrayAdapter<String>(Video.this,android.R.layout.simple_spinner_item,rateList);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   	        
	    mRateSpinner.setAdapter(adapter);
	    mRateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(
					AdapterView<?> parent, 
				    View view, 
				    int position,
				    long id ) 
			{
					byte [] SockBuf=new byte[22];
					SockBuf[0]=(byte)ARM_MB_ENCODECFG;
	 				SockBuf[1]=0;
	 				SockBuf[2]=0;
	 				SockBuf[3]=0;
	 				// The spinner position (0 to 4, in rateNames order) is sent as the rate
	 				// index in byte 4. Selections that arrive before the control socket opens send
	 				// nothing, because sendCommand skips a null stream.
	 				SockBuf[4]=(byte)position;
	 				SockBuf[5]=0;	 				
					// Channel byte: with chans 4 and chan 2 it is 6; a single-channel device sends
					// chans itself, 1.
					if(chans>1)
						SockBuf[6]=(byte)(chan+4);
					else
						SockBuf[6]=(byte)chans;	 				
	 				SockBuf[7]=0;
	 				SockBuf[8]=0;	 				
	 				SockBuf[9]=0;
	 				SockBuf[10]=0;	 				
	 				SockBuf[11]=0;
	 				SockBuf[12]=0;	 				
	 				SockBuf[13]=0;
	 				SockBuf[14]=0;	 				
	 				SockBuf[15]=0;	 				
	 				SockBuf[16]=0;	 				
	 				SockBuf[17]=0;
	 				SockBuf[18]=0;	 				
	 				SockBuf[19]=0;
	 				SockBuf[20]=0;	 				
	 				SockBuf[21]=0;
	 				sendCommand(SockBuf,0, SockBuf.length);
			}
	    	public void onNothingSelected(AdapterView<?> parent) 
	    	{
	    				    		
	    	}
	    });
	    // Arm toggle. ifAlarm is flipped before byte 8 is filled, so the frame carries the new
	    // value (0 becomes 1 and sends 1), and the labels are redrawn afterwards.
	    videobutton00.setOnClickListener(new OnClickListener() 
	    {
	    	public void onClick(View v)
	    	{
				byte [] SockBuf=new byte[22];
				SockBuf[0]=(byte)ARM_MB_ENCODECFG;
 				SockBuf[1]=0;
 				SockBuf[2]=3;		//0--播放码率；1--保存码率；2--自动录像；3--布防动作
 				SockBuf[3]=0;
 				SockBuf[4]=0;
 				SockBuf[5]=0;
 				SockBuf[6]=0;
 				SockBuf[7]=0;
 				ifAlarm = 1 - ifAlarm;
 				if(ifAlarm == 0)
 					SockBuf[8]=0;
 				else
 					SockBuf[8]=1;
 				sendCommand(SockBuf,0, SockBuf.length);
				changeState();
	        	}
	     });
	     videobutton01.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{	        		
	        		// Recording is only a flag on the view plus a label change; no frame is sent.
	        		if(vview.bRecord==false)
	        		{
	        			vview.bRecord=true;
		        		videobutton01.setText("停录");
	        		}
	        		else
	        		{
	        			vview.bRecord=false;
		        		videobutton01.setText("录像");        			
	        		}	        		
	        	}
	     });
	     // Output 1. The flag is flipped and the labels redrawn before the frame is built. The
	     // frame puts the output's value in byte 10 and its number, 1, in byte 18. Turning it on
	     // (state 0 to 1) sends 0 in byte 10, and turning it off sends 0x0C.
	     videobutton10.setOnClickListener(new OnClickListener() 
	     {
	    	public void onClick(View v)
	    	{
	        	state[0]=1-state[0];
	        	changeState();
	        	byte [] SockBuf=new byte[22];
	        	SockBuf[0]=(byte)ARM_MB_ENCODECFG;
				SockBuf[1]=0;
				SockBuf[2]=2;		//0--播放码率；1--保存码率；2--自动录像；3--布防动作
				SockBuf[3]=0;
		 		SockBuf[4]=0;
		 		SockBuf[5]=0;
			 	SockBuf[6]=0;
			 	SockBuf[7]=0;
	 			SockBuf[8]=0;
	 			SockBuf[9]=0;
	 			if(state[0]==0)
	 				SockBuf[10]=0x0C;
	 			else
	 				SockBuf[10]=0;
	 			SockBuf[11]=0;
	 			SockBuf[12]=0;
	 			SockBuf[13]=0;
	 			SockBuf[14]=0;
	 			SockBuf[15]=0;	 				
	 			SockBuf[16]=0;
	 			SockBuf[17]=0;
	 			SockBuf[18]=1;
	 			SockBuf[19]=0;	 						
	 			sendCommand(SockBuf,0, SockBuf.length);
	        }
	     });
	     // Same as output 1, but uses byte 12 and number 2. The general rule is that state[k] uses
	     // byte 10 + 2k and puts k + 1 in byte 18.
	     videobutton11.setOnClickListener(new OnClickListener() 
	     {
	    	 public void onClick(View v)
	    	 {
	    		state[1]=1-state[1];
	        	changeState();
	        	byte [] SockBuf=new byte[22];
	        	SockBuf[0]=(byte)ARM_MB_ENCODECFG;
				SockBuf[1]=0;
				SockBuf[2]=2;		//0--播放码率；1--保存码率；2--自动录像；3--布防动作
				SockBuf[3]=0;
		 		SockBuf[4]=0;
		 		SockBuf[5]=0;
			 	SockBuf[6]=0;
			 	SockBuf[7]=0;
	 			SockBuf[8]=0;
	 			SockBuf[9]=0;
	 			SockBuf[10]=0;
	 			SockBuf[11]=0;
	 			if(state[1]==0)
	 				SockBuf[12]=0x0C;
	 			else
	 				SockBuf[12]=0;
	 			SockBuf[13]=0;
	 			SockBuf[14]=0;
	 			SockBuf[15]=0;
	 			SockBuf[16]=0;
	 			SockBuf[17]=0;	 				
	 			SockBuf[18]=2;
	 			SockBuf[19]=0;
	 			sendCommand(SockBuf,0, SockBuf.length);
	        }
	     });
	     // Output 3: value byte 14, number 3.
	     videobutton12.setOnClickListener(new OnClickListener() 
	     {
	    	public void onClick(View v)
	    	{
	        	state[2]=1-state[2];
	        	changeState();
	        	byte [] SockBuf=new byte[22];
	        	SockBuf[0]=(byte)ARM_MB_ENCODECFG;
				SockBuf[1]=0;
				SockBuf[2]=2;		//0--播放码率；1--保存码率；2--自动录像；3--布防动作
				SockBuf[3]=0;
		 		SockBuf[4]=0;
		 		SockBuf[5]=0;
			 	SockBuf[6]=0;
			 	SockBuf[7]=0;
	 			SockBuf[8]=0;
	 			SockBuf[9]=0;
	 			SockBuf[10]=0;
	 			SockBuf[11]=0;
	 			SockBuf[12]=0;
	 			SockBuf[13]=0;
				if(state[2]==0)
					SockBuf[14]=0x0C;
				else
					SockBuf[14]=0;
	 			SockBuf[15]=0;
	 			SockBuf[16]=0;
	 			SockBuf[17]=0;
	 			SockBuf[18]=3;
	 			SockBuf[19]=0;
	 			sendCommand(SockBuf,0, SockBuf.length);
	        }
	     });
	     // Output 4: value byte 16, number 4. Like the other output frames, it leaves the channel
	     // byte 6 at 0.
	     videobutton13.setOnClickListener(new OnClickListener() 
	     {
	    	public void onClick(View v)
	    	{
	        	state[3]=1-state[3];
	        	changeState();
	        	byte [] SockBuf=new byte[22];
	        	SockBuf[0]=(byte)ARM_MB_ENCODECFG;
				SockBuf[1]=0;
				SockBuf[2]=2;		//0--播放码率；1--保存码率；2--自动录像；3--布防动作
				SockBuf[3]=0;
		 		SockBuf[4]=0;
		 		SockBuf[5]=0;
			 	SockBuf[6]=0;
			 	SockBuf[7]=0;
	 			SockBuf[8]=0;
	 			SockBuf[9]=0;
	 			SockBuf[10]=0;
	 			SockBuf[11]=0;
	 			SockBuf[12]=0;
	 			SockBuf[13]=0;
				SockBuf[14]=0;
				SockBuf[15]=0;
				if(state[3]==0)
					SockBuf[16]=0x0C;
				else
					SockBuf[16]=0;
	 			SockBuf[17]=0;
	 			SockBuf[18]=4;
	 			SockBuf[19]=0;	 				
	 			sendCommand(SockBuf,0, SockBuf.length);
	        }
	     });
	     // PTZ frame, 18 bytes. Byte 2 is the viewed channel, and byte 4 is 7. Bytes 8 to 14 form
	     // a sub-frame that starts with 0xFF and ends with the low eight bits of the sum of bytes
	     // 9 to 13; here that is 1+0+0x40+0+0x2F = 0x70. The PTZ buttons differ only in bytes 10
	     // to 13.
	     videobutton20.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{	        		
	            	byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=0x40;
					SockBuf[12]=0;
					SockBuf[13]=0x2F;
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);	        		
	        	}
	     });
	     videobutton21.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	            	byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=0x20;
					SockBuf[12]=0;
					SockBuf[13]=0x2F;
					// Checksum here: 1+0x20+0x2F = 0x50.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton22.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=0x08;
					SockBuf[12]=0;
					SockBuf[13]=0x2F;
					// Checksum here: 1+0x08+0x2F = 0x38.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton23.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=0x10;
					SockBuf[12]=0;
					SockBuf[13]=0x2F;
					// Checksum here: 1+0x10+0x2F = 0x40.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton24.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=0x00;
					SockBuf[12]=0x2F;
					SockBuf[13]=0x2F;
					// Both bytes 12 and 13 carry 0x2F, giving 1+0x2F+0x2F = 0x5F.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton30.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=1;
					SockBuf[11]=0;
					SockBuf[12]=0;
					SockBuf[13]=0;
					// Only bytes 9 and 10 are set, so the checksum is 2.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton31.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=(byte)0x80;
					SockBuf[12]=0;
					SockBuf[13]=0;
					// The sum is taken in int and cast back, so the signed (byte)0x80 still gives
					// the expected low bits: 1 + -128 = -127, stored as 0x81.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton32.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=4;
					SockBuf[12]=0x2F;
					SockBuf[13]=0;
					// Checksum here: 1+4+0x2F = 0x34.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton33.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		byte [] SockBuf=new byte[18];
	 				SockBuf[0]=(byte)ARM_NEW_PTZ;
	 				SockBuf[1]=0;
	 				SockBuf[2]=(byte)chan;
					SockBuf[3]=0;
					SockBuf[4]=7;
					SockBuf[5]=0;
					SockBuf[6]=0;
					SockBuf[7]=0;
					SockBuf[8]=(byte)0xFF;
					SockBuf[9]=1;
					SockBuf[10]=0;
					SockBuf[11]=2;
					SockBuf[12]=0x2F;
					SockBuf[13]=0;
					// Checksum here: 1+2+0x2F = 0x32.
					SockBuf[14]=(byte)(SockBuf[9]+SockBuf[10]+SockBuf[11]+SockBuf[12]+SockBuf[13]);
					SockBuf[15]=0;
					SockBuf[16]=0;
					SockBuf[17]=0;
			    	sendCommand(SockBuf,0, SockBuf.length);
	        	}
	     });
	     videobutton34.setOnClickListener(new OnClickListener() 
	     {
	        	public void onClick(View v)
	        	{
	        		// Hides the panel but leaves the connection open and bstates at 1, so the next
	        		// Control menu pick only redraws the labels.
	        		SetControlsVisible(false);
	        	}
	     });
    }
	/**
	 * Writes on the control thread, only once the control socket is open. A failed write drops the
	 * connection, so the panel no longer shows states that the device may not have.
	 */
	private void sendCommand(byte[] buffer, int offset, int nlength) 
	{
		control.execute(new Runnable() { public void run() {
		try 
		{
			// A frame queued right after the panel opens still finds os1 set, because the connect
			// task runs first on the same thread.
			if (os1 != null)
				os1.write(buffer, offset, nlength);
		} 
		catch (IOException e) 
		{
			dropControl();
		}
		}});
	}
	/**
	 * Closes the control connection and hides the panel; showing it again reconnects and reads the
	 * device's state. Runs on the control thread.
	 */
	private void dropControl()
	{
		closeControl();
		runOnUiThread(new Runnable() { public void run() {
			// bstates is reset on the UI thread, where SetControlsVisible reads it.
			bstates=0;
			SetControlsVisible(false);
		}});
	}
	/**
	 * Close errors are ignored and the fields are cleared regardless, so later writes see null and
	 * are dropped. Closing the socket also closes its streams.
	 */
	private void closeControl()
	{
		try
		{
			if (sock1 != null)
				sock1.close();
		}
		catch (IOException e)
		{
		}
		sock1 = null;
		os1 = null;
		is1 = null;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving the screen ends the video thread and closes the control connection.
		vview.stopflag=true;
		// The close is queued behind any pending writes. shutdown then lets the queue, this close
		// included, finish while refusing new tasks.
		control.execute(new Runnable() { public void run() {
			closeControl();
		}});
		control.shutdown();
	}
	/**
	 * Redraws the alarm label and the four output labels from ifAlarm and state; call it on the UI
	 * thread. A value of 1 picks the first text, and any other value picks the second.
	 */
	private void changeState()
	{
		if(ifAlarm==1)
		{
			videobutton00.setText("布防");
		}
		else
		{
			videobutton00.setText("撤防");
		}
		if(state[0]==1)
		{
			videobutton10.setText("输1关");
		}
		else
		{
			videobutton10.setText("输1开");
		}
		if(state[1]==1)
		{
			videobutton11.setText("输2关");
		}
		else
		{
			videobutton11.setText("输2开");
		}
		if(state[2]==1)
		{
			videobutton12.setText("输3关");
		}
		else
		{
			videobutton12.setText("输3开");
		}
		if(state[3]==1)
		{
			videobutton13.setText("输4关");
		}
		else
		{
			videobutton13.setText("输4开");
		}
	}
	/**
	 * Shows or hides the spinner and all sixteen buttons together. In local mode (type 0) it
	 * returns before doing anything.
	 */
	private void SetControlsVisible(boolean bVisible) 
	{		
		int visible;
		
		byte [] SockBuf=new byte[22];
		if(type==0)
			return;
		
		if (bVisible)
		{
			visible = View.VISIBLE;	
			// bstates is set before connecting, so the socket is opened once while it works. A failed
			// connect or write resets it, so showing the panel again reconnects.
			if(bstates==0)
			{
				bstates=1;
				// PORT must be a decimal string; otherwise parseInt throws here on the UI thread.
				// The control port is the PORT given to NetVideo plus 2, so 8000 gives 8002.
				int pp=Integer.parseInt(PORT);
				control.execute(new Runnable() { public void run() {
				try
				{
					// The connect and the reply read run on the control thread, and the reply is
					// shown on the UI thread.
					sock1 = new Socket(IP, pp+2);
					os1 = sock1.getOutputStream();
					is1 = sock1.getInputStream();
					
					// The request reuses the 22-byte buffer. Only bytes 0 to 7 are set, byte 2 is
					// 1, and the rest stay 0. The reply is read into the same buffer.
					SockBuf[0]=(byte)ARM_MB_ENCODECFG;
	 				SockBuf[1]=0;
	 				SockBuf[2]=1;
	 				SockBuf[3]=0;
	 				SockBuf[4]=0;
	 				SockBuf[5]=0;
	 				if(chans>1)
	 					SockBuf[6]=(byte)(chan+4);
	 				else
	 					SockBuf[6]=(byte)chans;
	 				SockBuf[7]=0;
					os1.write(SockBuf, 0, SockBuf.length);
					// A single read of at most 22 bytes. A short reply leaves the request's zeros
					// in the unread places; for example, 13 bytes fill ifAlarm, state[0] and
					// state[1] but leave state[2] and state[3] at 0. End of stream returns -1, so
					// nothing changes and the socket stays open.
					int len=is1.read(SockBuf,0, SockBuf.length);

					if(len > 8)					//第一次连接,得到编码设置
	        		{	
	        			rate=SockBuf[4];
	        			ifAlarm=SockBuf[8];
	        			state[0]=SockBuf[10];
	        			state[1]=SockBuf[12];
	        			state[2]=SockBuf[14];
	        			state[3]=SockBuf[16];
	        			// The values are written on the control thread and shown in this posted
	        			// task. setSelection can fire the spinner listener, which sends the rate
	        			// back as a frame.
	        			runOnUiThread(new Runnable() { public void run() {
	        			mRateSpinner.setSelection(rate);
	        			changeState();
	        			}});
	        		}	 				
				}
				catch (UnknownHostException e) 
				{			
					e.printStackTrace();
					dropControl();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					dropControl();
				}
				}});
			}
			// Draws the labels from the values held now; a reply, if one arrives, redraws them
			// later.
			changeState();
		} 
		else 
		{
			visible = View.INVISIBLE;			
		}
		mRateSpinner.setVisibility(visible);
		videobutton00.setVisibility(visible);
		videobutton01.setVisibility(visible);
		videobutton10.setVisibility(visible);
		videobutton11.setVisibility(visible);
		videobutton12.setVisibility(visible);
		videobutton13.setVisibility(visible);
		videobutton20.setVisibility(visible);
		videobutton21.setVisibility(visible);
		videobutton22.setVisibility(visible);
		videobutton23.setVisibility(visible);
		videobutton24.setVisibility(visible);
		videobutton30.setVisibility(visible);
		videobutton31.setVisibility(visible);
		videobutton32.setVisibility(visible);
		videobutton33.setVisibility(visible);
		videobutton34.setVisibility(visible);
	}
 	/**
 	 * Adds three items using the ids above.
 	 */
 	public boolean onCreateOptionsMenu(Menu menu)
 	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, CONTROL_ID, 0, R.string.control);
 		menu.add(0, RETURN_ID, 0, R.string.ret);
		menu.add(0, EXIT_ID, 0, R.string.exit);
		return true;
	}
	/**
	 * Return goes to Play in local mode. In network mode it stops the stream and opens Channel
	 * with the same CHANNELS, IP and PORT, but without CHANNEL.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = true;
 		switch (item.getItemId())
 		{
 			case CONTROL_ID:
 				SetControlsVisible(true);
 			break;
 			case EXIT_ID:
 				finish();
 			break;
 			case RETURN_ID:
 				if(type==0)
 				{
	 				Intent intent=new Intent();
	 				intent.setClass(Video.this, Play.class);
					startActivity(intent);
					finish();
 				}
 				else
 				{
 	 				vview.stopflag=true;
 					Intent intent = new Intent();
 	 				intent.setClass(Video.this, Channel.class);
 	 				Bundle bundle=new Bundle();
 		 			bundle.putInt("CHANNELS", this.chans); 
 		 			bundle.putString("IP", IP);     
 		 			bundle.putString("PORT", PORT);   			
 					intent.putExtras(bundle);
 	 				startActivity(intent);
 	 				Video.this.finish();
 				}
 			break;
 			default:
 				bResult = super.onOptionsItemSelected(item); 	 
 			break;
 		}	
 		return bResult;
 	}
}
