package iMVR.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a list of named network entries and keeps them in shared preferences.
 */
public class Net extends Activity implements View.OnClickListener{
	private Spinner mSpinner1;
	private Button mButton1,mButton2,mButton3;
	private EditText mEdit1,mEdit2,mEdit3,mEdit4,mEdit5;
	private ArrayAdapter<String> adapter_name;
	/**
	 * Tracks how many entries the lists hold, and is what SaveConfigure writes as COUNT.
	 */
	private int mCount;
	
	/**
	 * The five lists stay index-aligned, so entry i is the i-th element of each. Every add, set
	 * and remove touches all five at the same position.
	 */
	private List<String> name_list;
	private List<String> ip_list;
	private List<String> port_list;
	private List<String> user_list;
	private List<String> pwd_list;
        
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net);
		mSpinner1=findViewById(R.id.Spinner);
		mButton1=findViewById(R.id.button1);
		mButton2=findViewById(R.id.button2);
		mButton3=findViewById(R.id.button3);
		mEdit1=findViewById(R.id.edittext1);
		mEdit2=findViewById(R.id.edittext2);
		mEdit3=findViewById(R.id.edittext3);
		mEdit4=findViewById(R.id.edittext4);
		mEdit5=findViewById(R.id.edittext5);
		
		name_list=new ArrayList<String>();
		ip_list=new ArrayList<String>();
		port_list=new ArrayList<String>();
		user_list=new ArrayList<String>();
		pwd_list=new ArrayList<String>();
		
		
                ReadConfigure();

		
		//为下拉列表定义一个适配器
		adapter_name=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,name_list);
		//设置下拉列表的风格
		adapter_name.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将adapter添加到mSpinner1中
		mSpinner1.setAdapter(adapter_name);
		//为mButton1添加事件响应


        mButton1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String tmp0;
				tmp0=mEdit1.getText().toString();
				// The name is the key, so a name already in the list is not added again.
				for(int i=0;i<adapter_name.getCount();i++){
					if(tmp0.equals(adapter_name.getItem(i))){
						return;
					}
				}
				// Name, IP and port must be non-empty, while user and password may be empty.
				if(tmp0.equals("")||mEdit2.getText().toString().equals("")||mEdit3.getText().toString().equals("")){
					return;
				}
				name_list.add(mEdit1.getText().toString());
				adapter_name.notifyDataSetChanged();
				ip_list.add(mEdit2.getText().toString());
				port_list.add(mEdit3.getText().toString());
				user_list.add(mEdit4.getText().toString());
				pwd_list.add(mEdit5.getText().toString());

				mCount=mCount+1;
				updateEdits(mCount-1);
			}
		});
		//为mButton2添加事件响应
		mButton2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				int i;
				// Lookup is by name, so this button only changes the other fields of an existing
				// entry. A name not in the list matches nothing and nothing happens.
				for(i=0;i<adapter_name.getCount();i++){
					if(mEdit1.getText().toString().equals(adapter_name.getItem(i))){
						break;
					}
				}
				if(i<adapter_name.getCount()){
					int iret=adapter_name.getPosition(mEdit1.getText().toString());
					name_list.set(iret,mEdit1.getText().toString());
					adapter_name.notifyDataSetChanged();
					ip_list.set(iret,mEdit2.getText().toString());
					port_list.set(iret,mEdit3.getText().toString());
					user_list.set(iret,mEdit4.getText().toString());
					pwd_list.set(iret,mEdit5.getText().toString());

					updateEdits(iret);
				}
			}
		});
		
		mButton3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				int i;
				for(i=0;i<adapter_name.getCount();i++){
					if(mEdit1.getText().toString().equals(adapter_name.getItem(i))){
						break;
					}
				}
				if(i<adapter_name.getCount()){
					int iret=adapter_name.getPosition(mEdit1.getText().toString());
					name_list.remove(iret);
					adapter_name.notifyDataSetChanged();
					ip_list.remove(iret);
					port_list.remove(iret);
					user_list.remove(iret);
					pwd_list.remove(iret);
					
					mCount=mCount-1;
					updateEdits(iret);
				}
			}
		});

		mSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				fillEdits(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}});

	}
	public void onClick(View arg0) {
	}
	/**
	 * Selects and shows entry iret, or the last entry when iret is past the end. E.g. after
	 * removing index 2 of 3 entries, mCount is 2 and index 1 is shown. With no entries left, the
	 * fields are cleared.
	 */
	private void updateEdits(int iret){
		if(iret<mCount){
			mSpinner1.setSelection(iret);
			fillEdits(iret);
		}else if(mCount>0){
			mSpinner1.setSelection(mCount-1);
			fillEdits(mCount-1);
		}else{
			mCount=0;
			fillEdits(-1);
		}
	}
	/**
	 * An index of -1 clears all five fields.
	 */
	private void fillEdits(int arg2){
		if(arg2>=0){
			mEdit1.setText(name_list.get(arg2));
			mEdit2.setText(ip_list.get(arg2));
			mEdit3.setText(port_list.get(arg2));
			mEdit4.setText(user_list.get(arg2));
			mEdit5.setText(pwd_list.get(arg2));
		}else{
			mEdit1.setText("");
			mEdit2.setText("");
			mEdit3.setText("");
			mEdit4.setText("");
			mEdit5.setText("");
		}
	}
	
    /**
     * Reads COUNT from the NET file, then one file per entry named NET0, NET1 and so on. Missing
     * keys load as empty strings.
     */
    private boolean ReadConfigure(){
        int icount = getSharedPreferences("NET", MODE_PRIVATE).getInt("COUNT", 0);
        for(int i=0;i<icount;i++){
        	String cmd = "NET"+String.valueOf(i);
			SharedPreferences settings = getSharedPreferences(cmd, MODE_PRIVATE);
			name_list.add(settings.getString("NAME", ""));
			ip_list.add(settings.getString("IP", ""));
			port_list.add(settings.getString("PORT", ""));
			user_list.add(settings.getString("USER", ""));
			pwd_list.add(settings.getString("PWD", ""));
        }
        mCount=icount;
        return true;
    }

    /**
     * Writes COUNT first, then entries NET0 to NET(mCount-1). Files for higher indexes are left as
     * they are but are not read back, since reading stops at COUNT.
     */
    private boolean SaveConfigure(){

    	SharedPreferences setting = getSharedPreferences("NET", MODE_PRIVATE);
    	SharedPreferences.Editor editor = setting.edit();
    	editor.putInt("COUNT", mCount);
    	editor.commit();
    	
        for(int i=0;i<mCount;i++){
			String cmd = "NET"+String.valueOf(i);
			SharedPreferences settings = getSharedPreferences(cmd, MODE_PRIVATE);
			SharedPreferences.Editor editors = settings.edit();
			editors.putString("NAME", name_list.get(i));
			editors.putString("IP", ip_list.get(i));
			editors.putString("PORT", port_list.get(i));
			editors.putString("USER", user_list.get(i));
			editors.putString("PWD", pwd_list.get(i));
			editors.commit();
		}

	     return true;   	
    }

	
	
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
			// YES and RETURN both save before leaving, but EXIT finishes without saving.
			SaveConfigure();
			Intent intent;
			intent = new Intent();
			intent.setClass(this, Server.class);
		    startActivity(intent);
			finish();
			return true;
		case RETURN_ID:
			SaveConfigure();
			intent = new Intent();
			intent.setClass(this, iMVR_2.class);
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
