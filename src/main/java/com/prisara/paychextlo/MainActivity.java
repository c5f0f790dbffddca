/*
 * Hosts the Cordova web app and covers it with a splash dialog, keeping the screen awake, until
 * the page calls hideSplash. onCreate builds the splash, starts cookie sync and loads the launch
 * URL; the other public methods let the web layer reload, toggle file logging, set an idle limit
 * or send the task to the background. onPause stamps the time and onResume compares the gap with
 * the limit from setWaitTime, asking the page to log out once it is reached.
 */
package com.prisara.paychextlo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.prisara.paychextlo.utils.Commons;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	private Dialog splashDialog;
	private Handler mHandler = new Handler();
	
	private long timestamp = -1;
	/**
	 * Idle limit in milliseconds; -1 keeps the logout check in onResume off.
	 */
	private long wait_time = -1;
	
	public static String token = "";
	/**
	 * Dismisses the splash on the UI thread and drops the keep-awake flag set in onCreate; nulling
	 * the dialog makes repeat calls harmless.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(splashDialog != null && splashDialog.isShowing()) {
						MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						splashDialog.dismiss();
						splashDialog = null;
					}
				}
			});
		}
	};

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        String parameter = "cdvStartInBackground";
	    Bundle bundle = getIntent().getExtras();
	    // With cdvStartInBackground set, the task moves behind other apps, but the splash and page
	    // still load.
	    if (bundle!=null && bundle.getBoolean(parameter, false)) {
	       moveTaskToBack(true);
	    }
        
        createSplash(this);
        
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        
        loadUrl(launchUrl);
    }
    
    private void createSplash(Context context){
    	splashDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        LayoutInflater inflater = getLayoutInflater();
        View thisView = inflater.inflate(R.layout.splash, null);
        ImageView splash_view = thisView.findViewById(R.id.imageView);
    	// Prefers the asset, downsampled toward a 100-pixel side; the raw resource is decoded at
    	// full size only if that fails, and if both fail the layout's own image stays.
    	Bitmap bitmap = getBitmapFromAsset(this, "res/splash.jpg", 100);
    	if (bitmap == null){
    		try (InputStream raw = getResources().openRawResource(R.raw.splash)) {
    			bitmap = BitmapFactory.decodeStream(raw);
			} catch (Exception e) {
				// nothing...
			}
    	}
    	if (bitmap != null){
    		splash_view.setImageBitmap(bitmap);
    	}
    	
    	splashDialog.setContentView(thisView);
    	// Only hideSplash can close it; back presses and outside touches can't.
    	splashDialog.setCancelable(false);
    	splashDialog.show();
    }
    
    @Override
	public void onBackPressed() {
    	// Replaces the default back handling: the page gets a non-bubbling 'backpressed' DOM event
    	// and decides what to do.
    	appView.sendJavascript("var evt = document.createEvent('CustomEvent'); evt.initEvent('backpressed', false, false); document.dispatchEvent( evt );");
	}
    
    public void reload(){
    	appView.loadUrl(Config.getStartUrl());
    }
    
    public void enableLog(boolean value){
        Commons.doLog = value;
    }

    public void hideSplash(){
    	mHandler.postDelayed(mUpdateTimeTask, 300);
    }
    
    public void setWaitTime(long _timestamp){
    	wait_time = _timestamp;
    }
    
    public void sendToBackground(){
    	super.moveTaskToBack(true);
    }
    
    @Override
    public void finish() {
    	// Kills the whole process rather than only closing this activity.
    	android.os.Process.killProcess(android.os.Process.myPid());
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onPause() {
    	timestamp = System.currentTimeMillis();
    	super.onPause();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// Example: a limit of 60000, a pause at t=1000 and a resume at t=91000 give diff 90000 >=
    	// 60000, so mainModule.logout() runs; a clock moved backwards gives diff <= 0 and skips
    	// it.
    	if (timestamp != -1 && wait_time != -1){
    		long now = System.currentTimeMillis();
    		long diff = (now - timestamp);
    		if (diff > 0 && diff >= wait_time){
    			appView.loadUrl("javascript:mainModule.logout();");
    		}
    	}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Reads the bounds first, then decodes with a sample size of one plus the number of halvings
     * that keep both sides at least minSize. Example: 800x600 with minSize 100 halves to 400x300,
     * then 200x150, and stops since 75 < 100, so factor is 3. Any failure, a missing asset
     * included, yields null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName, int minSize)
    {
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(istr, null, options);
            // That pass consumed the stream; the second one reads the asset afresh.
            istr.close();
            istr = assetManager.open(strName);

            int width = options.outWidth;
            int height = options.outHeight;

            int factor = 1;
            while(width/2 >= minSize && height/2 >= minSize){
            	width /= 2;
            	height /= 2;
            	factor++;
            }
            
            BitmapFactory.Options finalOptions = new BitmapFactory.Options();
            finalOptions.inSampleSize = factor;
            return BitmapFactory.decodeStream(istr, null, finalOptions); 
            
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        } finally {
            try {
                if (istr != null) istr.close();
            } catch (IOException e) {
                // nothing...
            }
        }
        
    }
}
