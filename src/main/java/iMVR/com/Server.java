/*
 * Lets the user pick one of up to ten saved servers and log in to it. onCreate reads the server
 * count and names from the "NET" preference files and reveals one radio button per server. The
 * first menu item reads the chosen server's address and credentials, then sends a login request
 * over a socket on a worker thread. A nonzero channel count in the reply opens the Channel screen
 * with that count, the IP and the port. The other two items go back to the iMVR_2 screen or close
 * this one.
 */
package iMVR.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Server extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{
	private RadioGroup mRadioGroup;
	/**
	 * Server names in saved order; entry i comes from preference file NET<i> and labels button i.
	 */
	private List<String> name_list;
	/**
	 * Number of saved servers; zero makes the login item show a hint dialog instead of connecting.
	 */
	private int mCount;
	@Override	    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server);
		name_list=new ArrayList<String>();		
		SharedPreferences setting = getSharedPreferences("NET", MODE_PRIVATE);
		// A missing COUNT reads as 0, which leaves every button hidden.
		int icount=setting.getInt("COUNT", 0);
		for(int i=0;i<icount;i++){
			String s="NET"+String.valueOf(i);
			SharedPreferences settings = getSharedPreferences(s, MODE_PRIVATE);
			name_list.add(settings.getString("NAME",""));
		}
		mCount=icount;
		mRadioGroup = this.findViewById(R.id.menu);
		mRadioGroup.setVisibility(RadioGroup.VISIBLE);
		mRadioGroup.setOnCheckedChangeListener(this);
		// Buttons shenzhen0 to shenzhen9 are revealed in order, one per saved server, so a count
		// above ten shows only the first ten. Example: a count of 3 reveals shenzhen0 to
		// shenzhen2, labelled with the first three names.
		if(icount>0){
			RadioButton newRadioButton0 = findViewById(R.id.shenzhen0);
			newRadioButton0.setVisibility(RadioButton.VISIBLE);
			newRadioButton0.setText(name_list.get(0));
		}
		if(icount>1){
			RadioButton newRadioButton1 = findViewById(R.id.shenzhen1);
			newRadioButton1.setVisibility(RadioButton.VISIBLE);
			newRadioButton1.setText(name_list.get(1));
		}
		if(icount>2){
			RadioButton newRadioButton2 = findViewById(R.id.shenzhen2);
			newRadioButton2.setVisibility(RadioButton.VISIBLE);
			newRadioButton2.setText(name_list.get(2));
		}
		if(icount>3){
			RadioButton newRadioButton3 = findViewById(R.id.shenzhen3);
			newRadioButton3.setVisibility(RadioButton.VISIBLE);
			newRadioButton3.setText(name_list.get(3));
		}
		if(icount>4){
			RadioButton newRadioButton4 = findViewById(R.id.shenzhen4);
			newRadioButton4.setVisibility(RadioButton.VISIBLE);
			newRadioButton4.setText(name_list.get(4));
		}
		if(icount>5){
			RadioButton newRadioButton5 = findViewById(R.id.shenzhen5);
			newRadioButton5.setVisibility(RadioButton.VISIBLE);
			newRadioButton5.setText(name_list.get(5));
		}
		if(icount>6){
			RadioButton newRadioButton6 = findViewById(R.id.shenzhen6);
			newRadioButton6.setVisibility(RadioButton.VISIBLE);
			newRadioButton6.setText(name_list.get(6));
		}
		if(icount>7){
			RadioButton newRadioButton7 = findViewById(R.id.shenzhen7);
			newRadioButton7.setVisibility(RadioButton.VISIBLE);
			newRadioButton7.setText(name_list.get(7));
		}
		if(icount>8){
			RadioButton newRadioButton8 = findViewById(R.id.shenzhen8);
			newRadioButton8.setVisibility(RadioButton.VISIBLE);
			newRadioButton8.setText(name_list.get(8));
		}
		if(icount>9){
			RadioButton newRadioButton9 = findViewById(R.id.shenzhen9);
			newRadioButton9.setVisibility(RadioButton.VISIBLE);
			newRadioButton9.setText(name_list.get(9));
		}
	}
	


	
	// Maps the checked radio button to its server index, or -1 if none matches.
	private int IdToIdx(){
		int mSelectID=mRadioGroup.getCheckedRadioButtonId();
		return (R.id.shenzhen0 == mSelectID)?0:
			(R.id.shenzhen1 == mSelectID)?1:
			(R.id.shenzhen2 == mSelectID)?2:
			(R.id.shenzhen3 == mSelectID)?3:
			(R.id.shenzhen4 == mSelectID)?4:
			(R.id.shenzhen5 == mSelectID)?5:
			(R.id.shenzhen6 == mSelectID)?6:
			(R.id.shenzhen7 == mSelectID)?7:
			(R.id.shenzhen8 == mSelectID)?8:
			(R.id.shenzhen9 == mSelectID)?9:
			-1;
	}
	
	/**
	 * Options menu item ids, consecutive from Menu.FIRST; onOptionsItemSelected dispatches on
	 * them.
	 */
	public static final int YES_ID = Menu.FIRST;
    public static final int RETURN_ID = Menu.FIRST+1;
    public static final int EXIT_ID = Menu.FIRST+2;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, YES_ID, 0, R.string.yes);		
		menu.add(0, RETURN_ID, 0, R.string.ret);
		menu.add(0, EXIT_ID, 0, R.string.exit);
		return true;
	}
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    	switch (item.getItemId())
	        {
	       
	    		case YES_ID:{
	    				
	    			if(mCount==0){
	    				new AlertDialog.Builder(Server.this).setIcon(R.drawable.icon).setTitle(
	    				 "按返回键退出，进欢迎页网络菜单设置").setPositiveButton(
	    				 "OK",new DialogInterface.OnClickListener() {
	    				       public void onClick(DialogInterface dialog,int whichButton){
	    				        
	    				       }
	    				   }).show();
	            		}
	    			else{
		    			// With no button checked, idx is -1, so the NET-1 file is read. Its empty
		    			// PORT makes parseInt fail, and the network error dialog appears.
		    			int idx=IdToIdx();
		       			String s="NET"+String.valueOf(idx);
						SharedPreferences settings = getSharedPreferences(s, MODE_PRIVATE);
						// These values are read on the UI thread and captured by the worker thread
						// below.
						String ip=settings.getString("IP", "");
						String port=settings.getString("PORT", "");
						String user=settings.getString("USER", "");
						String pwd=settings.getString("PWD", "");
						// The login talks to the device on its own thread and shows the answer on the UI thread.
						new Thread(){ public void run(){
						int iport;
						Socket Sock = null;
						try{			
		            		// The login port is the stored port plus two: a stored "5000" connects
		            		// to 5002. The unchanged stored string is what gets passed on to
		            		// Channel.
		            		iport=Integer.parseInt(port)+2;
		            		Sock = new Socket(ip,iport);
		            		InputStream is=Sock.getInputStream();
		         		    OutputStream os=Sock.getOutputStream();
		         		    // Login request: header, user name at offset 8, password at offset 18
		         		    byte[] SockBuf=new byte[124];
			         		SockBuf[0]=0x14;
			         		SockBuf[1]=0x00;
			         		SockBuf[2]=0x01;
			         		SockBuf[3]=0x00;
			         		SockBuf[4]=0x00;
			         		SockBuf[5]=0x00;
			         		SockBuf[6]=0x00;
			         		SockBuf[7]=0x00;
			         		// Each name is cut to ten characters, and each char is stored as its
			         		// low byte. Unused bytes stay zero from the array's creation.
			         		for(int i=0;(i<user.length())&&(i<10);i++){
			         			SockBuf[i+8]=(byte)user.charAt(i);
			         		}
			         		for(int i=0;(i<pwd.length())&&(i<10);i++){
			         			SockBuf[i+18]=(byte)pwd.charAt(i);
			         		}
		         		    // Only the first 118 of the 124 bytes are sent.
		         		    os.write(SockBuf,0,118);
		            		// The channel count is byte 6, so the reply is read until it holds 7 bytes.
		            		for(int got=0,n;got<7;got+=n){
		            			// A read may return fewer bytes than asked, so the loop keeps
		            			// going. The reply overwrites the request buffer from offset 0, up
		            			// to 118 bytes. End of stream before 7 bytes becomes an
		            			// EOFException, which is reported as a network error.
		            			if((n=is.read(SockBuf, got,118-got))<0)throw new EOFException();
		            		}
		            		// The byte is signed, so a reply value above 127 gives a negative
		            		// chan; that is nonzero and still opens Channel.
		            		int chan=SockBuf[6]; 
		            		os.close();
		            		is.close();
		            		Sock.close();
		            		runOnUiThread(new Runnable(){ public void run(){
		            		// The activity may have closed while the thread ran; in that case no
		            		// dialog or new screen is shown.
		            		if(isFinishing())return;
		            		if(chan==0)new AlertDialog.Builder(Server.this).setIcon(R.drawable.icon).setTitle(
	               				 "用户名或密码错  ").setPositiveButton(
	               				 "OK",new DialogInterface.OnClickListener() {
	               				       public void onClick(DialogInterface dialog,int whichButton){
	               				        
	               				       }
	               				   }).show();
							else
							{
								Intent intent = new Intent();
								intent.setClass(Server.this, Channel.class);
								Bundle bundle = new Bundle();
								bundle.putInt("CHANNELS", chan);
								bundle.putString("IP", ip);
		               	        bundle.putString("PORT", port);
		               	        intent.putExtras(bundle);
								startActivity(intent);
		               	        // This screen closes once Channel has been started.
		               	        Server.this.finish();
	                		}	
		            		}});
		            		}
		            	catch(IOException | NumberFormatException oe)
		            		{
		            		// The socket is closed here as well because the failure may come after
		            		// it opened; an error from close is ignored.
		            		try{if(Sock!=null)Sock.close();}catch(IOException e){}
		            		runOnUiThread(new Runnable(){ public void run(){
		            		if(isFinishing())return;
	            		new AlertDialog.Builder(Server.this).setIcon(R.drawable.icon).setTitle(
               				 "网络线路错误  ").setPositiveButton(
               				 "OK",new DialogInterface.OnClickListener() {
               				       public void onClick(DialogInterface dialog,int whichButton){
               				        
               				       }
               				   }).show();
	            		}});
	            		}
						}}.start();
		    		}
	                return true;
	    		}
	            case RETURN_ID:
	            	Intent intent = new Intent();
					// Returns to the iMVR_2 screen and closes this one.
					intent.setClass(Server.this, iMVR_2.class);
					startActivity(intent);		
					Server.this.finish();
	            	return true;
	            case EXIT_ID:
	            	Server.this.finish();
	            	return true;
	            }
	        
	        // Item ids not handled above fall through to the default handling.
	        return super.onOptionsItemSelected(item);
	    }


	/**
	 * Left empty: the selection is read only when the login item is chosen, through IdToIdx.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}

	@Override
	public void onClick(View v) {
		
	}

}
