/*
 * Shows a fixed picture full-screen and offers an options menu that switches to the Server, Net or
 * Play activity. This activity finishes itself after starting the chosen one, so the back key does
 * not return here.
 */
package iMVR.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class iMVR_2 extends Activity {
	
	public static final int LOGIN_ID = Menu.FIRST;
	public static final int NET_ID = Menu.FIRST + 1;	
	public static final int PLAY_ID = Menu.FIRST + 2;	
	public static final int EXIT_ID = Menu.FIRST + 3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain custom view is the whole content; no layout resource is used.
        setContentView(new SampleView(this));
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		  // The third argument sets the display order, so the items appear as login, net, play.
		  menu.add(0,LOGIN_ID,0,R.string.login); 
		  menu.add(0,NET_ID,1,R.string.net);	
		  menu.add(0,PLAY_ID,2,R.string.play);	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  boolean result = true;
		  switch (item.getItemId()) {
		  case LOGIN_ID:
			Intent intent = new Intent();
			// An explicit intent names the target class, and finish removes this screen from the
			// back stack.
			intent.setClass(iMVR_2.this, Server.class);    	
			startActivity(intent);
			finish();		  			
			result = true;
			break;	
		  case NET_ID:	
			Intent netIntent = new Intent();   
			netIntent.setClass(iMVR_2.this, Net.class);    	
			startActivity(netIntent);
			finish();
			result = true;
		  break;
		  case PLAY_ID:
			Intent playIntent = new Intent();
			   playIntent.setClass(iMVR_2.this, Play.class);    	
		  startActivity(playIntent);
		  result = true;
		  finish();
		  break;		  
		  case EXIT_ID:
			  iMVR_2.this.finish();
			  result = true;
			  break;
		  default:
		   result = super.onOptionsItemSelected(item);
		  }		 
		  return result;
	}
	
    private static class SampleView extends View {
        private Bitmap mBitmap;

        public SampleView(Context context) {
            super(context); 
			
            setFocusable(true);
            // The drawable is decoded once when the view is built, and the stream is closed right
            // after decoding.
            InputStream is = context.getResources().openRawResource(R.drawable.beach);
            mBitmap = BitmapFactory.decodeStream(is);
            try { is.close(); } catch (IOException e) {}

        }

        @Override protected void onDraw(Canvas canvas) {
            // Fills light gray first, so any area the bitmap does not cover is plain.
            canvas.drawColor(Color.LTGRAY);
            canvas.drawBitmap(mBitmap, 0,0,null);
        }
    }
}
