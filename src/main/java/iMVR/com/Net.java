/*
 * Edits a list of saved connections, each a name, IP, port, user and password, held in five
 * parallel lists that share one index. onCreate loads them from SharedPreferences, binds the name
 * list to the spinner and wires add, modify and delete buttons that change all five lists together
 * before refreshing the text fields through updateEdits and fillEdits. Choosing a spinner entry
 * copies it into the fields. The confirm and return menu items write the lists back with
 * SaveConfigure before opening Server or iMVR_2.
 */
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

public class Net extends Activity implements View.OnClickListener{
	private Spinner mSpinner;
	private Button mAddButton,mModifyButton,mDeleteButton;
	private EditText mNameEdit,mIpEdit,mPortEdit,mUserEdit,mPwdEdit;
	private ArrayAdapter<String> adapter_name;
	/**
	 * Entry count; add, delete and ReadConfigure keep it equal to the size of each list.
	 */
	private int mCount;
	
	/**
	 * name_list also backs the spinner adapter, so spinner position i is entry i in all five
	 * lists.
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
		mSpinner=findViewById(R.id.Spinner);
		mAddButton=findViewById(R.id.button1);
		mModifyButton=findViewById(R.id.button2);
		mDeleteButton=findViewById(R.id.button3);
		mNameEdit=findViewById(R.id.edittext1);
		mIpEdit=findViewById(R.id.edittext2);
		mPortEdit=findViewById(R.id.edittext3);
		mUserEdit=findViewById(R.id.edittext4);
		mPwdEdit=findViewById(R.id.edittext5);
		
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
		//将adapter添加到mSpinner中
		mSpinner.setAdapter(adapter_name);
		//为mAddButton添加事件响应


        mAddButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String name;
				name=mNameEdit.getText().toString();
				// Names serve as keys: a name already listed is rejected, as is an empty name, IP
				// or port; user and password may be empty.
				for(int i=0;i<adapter_name.getCount();i++){
					if(name.equals(adapter_name.getItem(i))){
						return;
					}
				}
				if(name.equals("")||mIpEdit.getText().toString().equals("")||mPortEdit.getText().toString().equals("")){
					return;
				}
				name_list.add(mNameEdit.getText().toString());
				adapter_name.notifyDataSetChanged();
				ip_list.add(mIpEdit.getText().toString());
				port_list.add(mPortEdit.getText().toString());
				user_list.add(mUserEdit.getText().toString());
				pwd_list.add(mPwdEdit.getText().toString());

				mCount=mCount+1;
				// The new entry is last, so it becomes the selected and shown one.
				updateEdits(mCount-1);
			}
		});
		//为mModifyButton添加事件响应
		mModifyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				int i;
				// Only the entry whose name equals the typed name is updated, so a name cannot be
				// changed this way and an unknown name does nothing.
				for(i=0;i<adapter_name.getCount();i++){
					if(mNameEdit.getText().toString().equals(adapter_name.getItem(i))){
						break;
					}
				}
				if(i<adapter_name.getCount()){
					// Names are unique, so getPosition returns the same index the loop stopped at.
					int iret=adapter_name.getPosition(mNameEdit.getText().toString());
					name_list.set(iret,mNameEdit.getText().toString());
					adapter_name.notifyDataSetChanged();
					ip_list.set(iret,mIpEdit.getText().toString());
					port_list.set(iret,mPortEdit.getText().toString());
					user_list.set(iret,mUserEdit.getText().toString());
					pwd_list.set(iret,mPwdEdit.getText().toString());

					updateEdits(iret);
				}
			}
		});
		
		mDeleteButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				int i;
				for(i=0;i<adapter_name.getCount();i++){
					if(mNameEdit.getText().toString().equals(adapter_name.getItem(i))){
						break;
					}
				}
				if(i<adapter_name.getCount()){
					int iret=adapter_name.getPosition(mNameEdit.getText().toString());
					name_list.remove(iret);
					adapter_name.notifyDataSetChanged();
					ip_list.remove(iret);
					port_list.remove(iret);
					user_list.remove(iret);
					pwd_list.remove(iret);
					
					mCount=mCount-1;
					// After removal iret points at the entry that followed the deleted one; e.g.
					// deleting index 2 of 3 leaves mCount 2, so updateEdits falls back to index 1,
					// and with no entries left it clears the fields.
					updateEdits(iret);
				}
			}
		});

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				fillEdits(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}});

	}
	public void onClick(View v) {
	}
	/**
	 * Shows entry iret if it exists, else the last entry, else blank fields.
	 */
	private void updateEdits(int iret){
		if(iret<mCount){
			mSpinner.setSelection(iret);
			fillEdits(iret);
		}else if(mCount>0){
			mSpinner.setSelection(mCount-1);
			fillEdits(mCount-1);
		}else{
			mCount=0;
			fillEdits(-1);
		}
	}
	/**
	 * A non-negative index must be below mCount because it reads all five lists; a negative one
	 * clears every field.
	 */
	private void fillEdits(int index){
		if(index>=0){
			mNameEdit.setText(name_list.get(index));
			mIpEdit.setText(ip_list.get(index));
			mPortEdit.setText(port_list.get(index));
			mUserEdit.setText(user_list.get(index));
			mPwdEdit.setText(pwd_list.get(index));
		}else{
			mNameEdit.setText("");
			mIpEdit.setText("");
			mPortEdit.setText("");
			mUserEdit.setText("");
			mPwdEdit.setText("");
		}
	}
	
    /**
     * COUNT comes from the NET file, and entry i from a file named NET plus i, e.g. NET0, NET1;
     * missing keys read as empty strings.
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

    private boolean SaveConfigure(){

    	SharedPreferences setting = getSharedPreferences("NET", MODE_PRIVATE);
    	SharedPreferences.Editor editor = setting.edit();
    	// COUNT is committed first, then one file per entry is rewritten under the same NETi names
    	// that ReadConfigure reads.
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
			// Both navigation items save before leaving; EXIT_ID closes without saving, so changes
			// since the last save are not written.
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
