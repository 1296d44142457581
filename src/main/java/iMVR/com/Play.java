package iMVR.com;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists one folder, starting at /sdcard where recordings go. A folder opens, the parent entry goes
 * up, and a file is played by the video screen as a local file (type 0).
 */
public class Play extends ListActivity {
	private TextView mPath;
	/**
	 * Index-aligned with the rows shown: entry i opens paths.get(i).
	 */
	private List<String> paths;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		mPath=findViewById(R.id.mPath);
		getFileDir("/sdcard");
	}

	private void getFileDir(String filePath){
		File dir=new File(filePath);
		List<String> items=new ArrayList<String>();
		paths=new ArrayList<String>();
		mPath.setText(dir.getPath());
		if(dir.getParent()!=null){
			items.add("../");
			paths.add(dir.getParent());
		}
		File[] files=dir.listFiles();
		if(files!=null){
			Arrays.sort(files);
			for(File file : files){
				items.add(file.isDirectory()?file.getName()+"/":file.getName());
				paths.add(file.getPath());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this,R.layout.file_row,R.id.text1,items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file=new File(paths.get(position));
		if(file.isDirectory()){
			getFileDir(file.getPath());
		}else{
			Intent intent=new Intent();
			intent.setClass(Play.this, Video.class);
			Bundle bundle=new Bundle();
			bundle.putInt("type",0);
			bundle.putString("file",file.getAbsolutePath());
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}
}
