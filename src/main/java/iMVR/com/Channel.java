/*
 * Lists up to four channels of a server and, from the options menu, opens Video on the chosen
 * channel, returns to Server, or closes. onCreate keeps the IP, PORT and CHANNELS extras for the
 * hand-off, and IdToIdx turns the checked button into the channel index sent to Video.
 */
package iMVR.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Channel extends Activity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
	private RadioGroup mRadioGroup;
	private String ip,port;
	/**
	 * Channel count from the intent; buttons exist only for indices 0 to 3, so any value above 4
	 * still shows four.
	 */
	private int chans;	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server);

		Bundle myBundle=getIntent().getExtras();
		// getInt yields 0 when CHANNELS is absent, so no button is revealed.
		chans=myBundle.getInt("CHANNELS");
		ip=myBundle.getString("IP");
		port=myBundle.getString("PORT");
        mRadioGroup=findViewById(R.id.menu);
        mRadioGroup.setVisibility(View.VISIBLE);
        // Each threshold reveals one more button, so chans=2 shows ch0 and ch1 while shenzhen2 and
        // shenzhen3 keep their layout visibility.
        if(chans>0)
        {
        	RadioButton newRadioButton = findViewById(R.id.shenzhen0);// Find the RadioButton based on ID 
        	newRadioButton.setVisibility(View.VISIBLE);
        	newRadioButton.setText("ch0");
        }
        if(chans>1)
        {
        	RadioButton newRadioButton = findViewById(R.id.shenzhen1);// Find the RadioButton based on ID 
        	newRadioButton.setVisibility(View.VISIBLE);
        	newRadioButton.setText("ch1");
        }
        if(chans>2)
        {
        	RadioButton newRadioButton = findViewById(R.id.shenzhen2);// Find the RadioButton based on ID 
        	newRadioButton.setVisibility(View.VISIBLE);
        	newRadioButton.setText("ch2");
        }
        if(chans>3)
        {
        	RadioButton newRadioButton = findViewById(R.id.shenzhen3);// Find the RadioButton based on ID 
        	newRadioButton.setVisibility(View.VISIBLE);
        	newRadioButton.setText("ch3");
        }
        
        mRadioGroup.setOnCheckedChangeListener(this);
	}
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}
	public void onClick(View v) {
	}

	/**
	 * Maps the checked button to its channel, e.g. shenzhen2 gives 2; with nothing checked the id
	 * is -1, matches no button and yields -1.
	 */
	private int IdToIdx()
	{
		int idx;
		int mSelectID = mRadioGroup.getCheckedRadioButtonId(); 
		if(R.id.shenzhen0 == mSelectID){
			idx=0;
		}else if(R.id.shenzhen1 == mSelectID){
			idx=1;
		}else if(R.id.shenzhen2 == mSelectID){
			idx=2;
		}else if(R.id.shenzhen3 == mSelectID){
			idx=3;
		}else{
			idx=-1;
		}
		
		return idx;
	}
	
	/**
	 * Ids differ by one from Menu.FIRST so the switch below can tell the three items apart.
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
		switch (item.getItemId()) {
		case YES_ID:
			Intent intent;
			intent = new Intent();
			intent.setClass(this, Video.class);
		    Bundle bundle=new Bundle();
 		    // Video receives the connection values this screen was given plus the selected index,
 		    // which is -1 if no channel was checked.
 		    bundle.putInt("type",1);
 		    bundle.putString("IP",ip);
 		    bundle.putString("PORT",port);
 		    bundle.putInt("CHANNELS",chans);
 		    bundle.putInt("CHANNEL",IdToIdx());
 		    intent.putExtras(bundle);
		    startActivity(intent);
			// finish() removes this screen so Back does not return to it.
			finish();
			return true;
		case RETURN_ID:
			intent = new Intent();
			// Server is started with no extras.
			intent.setClass(this, Server.class);
			startActivity(intent);
			finish();
			return true;
		case EXIT_ID	:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
