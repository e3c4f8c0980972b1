/*
 * Shows a full-screen drawing panel over an optional background image from external storage, with
 * erase and save buttons. Save and every pause copy the whole window into a bitmap on the UI
 * thread. A background thread then writes that bitmap as the next numbered JPEG in a signature
 * folder and posts a toast back to the UI thread. Erasing goes to the DrawingView created in
 * onCreate.
 */
package com.lorrirex.signature2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

	private Button btnErase;
	private Button btnSave;
	private DrawingView drawingView;
	private boolean saved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		// The background is looked up at the external storage root each time the activity is
		// created. When it is missing, only a long toast appears.
		File file = new File(Environment.getExternalStorageDirectory() + "", "signature-bg.png");
        ImageView ivBackground = findViewById(R.id.ivBackground);

        if (file.isFile()) {
            ImageLoader loader = ImageLoader.getInstance();
            loader.init(ImageLoaderConfiguration.createDefault(this));
            loader.displayImage("file://" + file.getAbsolutePath(), ivBackground, getDisplayImageOptions());
        } else {
            Toast.makeText(getApplicationContext(), "Background file 'signature-bg.png' not found!", Toast.LENGTH_LONG).show();
        }
		
		btnSave = findViewById(R.id.save);
		btnSave.setOnClickListener(onSave);

		// The drawing view is built in code and added as a child of rlDrawPanel, so its size
		// follows that panel's layout.
		drawingView = new DrawingView(this);		

		RelativeLayout rlDrawPanel = findViewById(R.id.rlDrawPanel);
		
		rlDrawPanel.addView(drawingView);

		if (drawingView == null) {
			Log.e("Signature", "DrawingView is NULL !");
		}

		btnErase = findViewById(R.id.erase);
		btnErase.setOnClickListener(onErase);
	}
	
	private View.OnClickListener onErase = new View.OnClickListener() {
		public void onClick(View v) {
    		drawingView.erase();
    		saved = false;
    	}
	};
	
	private View.OnClickListener onSave = new View.OnClickListener() {
		public void onClick(View v) {
	        try {
	            // The capture runs on the UI thread and only the file write moves to another
	            // thread. Catching Throwable also covers an OutOfMemoryError from the bitmap copy.
	            saveBitmap(takeScreenshot());
	        } catch (Throwable e) {
	            // Several error may come out with file handling or OOM
	            Log.e("LOG_TAG", "onSave-Error:" + e.getMessage(), e);
	        }
    	}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	public Bitmap takeScreenshot() {
		// The root view covers the whole window, so the image includes the buttons and the
		// background as well as the strokes.
		View view = this.findViewById(android.R.id.content).getRootView();
		
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// The cache is destroyed two lines later, so the returned bitmap must be an independent
		// immutable copy.
		Bitmap bitmap = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
		
		view.destroyDrawingCache();
		view.setDrawingCacheEnabled(false);
		
		return bitmap;
    }

    public void saveBitmap(final Bitmap bitmap) {
    	
    	new Thread(new Runnable() {

            @Override
            public void run() {
                String dirPath = Environment.getExternalStorageDirectory() + "/signature/";
                File dir = new File(dirPath);
                if(!dir.isDirectory()) {
                    // mkdir creates only the last path level; mkdirs also creates any missing
                    // parents.
                    if(!dir.mkdir()) {
                        // Could not mkdir();
                        dir.mkdirs();
                    }
                }

                // The number is one more than the current entry count, or the next free one above it.
                // For example, 3 entries give screenshot4.jpg.
                int fileCount = 1;
                // listFiles returns null if the path is not a readable directory. That case is
                // treated as empty, so the name starts at screenshot1.jpg.
                File[] files = dir.listFiles();
                // Just loop and find the number of files currently in the directory
                for(File f : files == null ? new File[0] : files) {
                    fileCount++;
                }

                File file = new File(dir+"/screenshot"+fileCount+".jpg");
                // Gaps left by deleted files can make the first name collide. With screenshot1 and
                // screenshot3 present, the count gives 3, which exists, so the loop moves to
                // screenshot4.
                while (file.exists()) {
                    file = new File(dir+"/screenshot"+(++fileCount)+".jpg");
                }
                try (FileOutputStream fOut = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();

                    // Toasts must be shown from the UI thread, and this code runs on the worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, "Success.", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (FileNotFoundException e) {
                    Log.e("GREC", e.getMessage(), e);
                } catch (IOException e) {
                    Log.e("GREC", e.getMessage(), e);
                }
            }
        }).start();
        
    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Each pause writes one more screenshot, whatever the erase or save state.
    	saveBitmap(takeScreenshot());
    }
    
    public static DisplayImageOptions getDisplayImageOptions() {
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha. ImageScaleType.NONE keeps the
        // file's original pixel size.
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }



}
