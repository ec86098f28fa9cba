/*
 * Lists directories, and in file mode readable files of recognised types, so the user can pick
 * paths; the result goes back to the caller in the starting intent. Extras set the initial
 * selection, single-selection mode, file mode and the start directory. getFileDir refills the
 * parallel items and paths lists for one directory. Unless mCanFinish is set, the overridden
 * finish moves to the parent directory instead of closing, except at the root.
 */
package com.drarorel.android.cajviewercloud;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.data.UserData;
import com.drarorel.android.view.MyAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MyFileManager extends ListActivity 
{
	private static final String TAG = "MyFileManager";
	/**
	 * Display names, matched index for index by paths. Below the root, the first two entries are
	 * the markers "b1" and "b2".
	 */
	private List<String> items = null;
	private List<String> paths = null;
	private String rootPath = "/";
	private TextView mPath;
	private MyAdapter myAdapter;
	private HashSet<String> selectedPaths = new HashSet<String>();
	private boolean mCanFinish = false;
	private boolean mSelectOne = false;
	private boolean mSelectFile = false;
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fileselect);	
		mPath = (TextView) findViewById(R.id.mPath);
		
		Bundle bundle = getIntent().getExtras();
		String[] spaths = bundle.getStringArray("SelectedPaths");
		if(spaths != null)
			selectedPaths.addAll(Arrays.asList(spaths));
		mSelectOne = bundle.getBoolean("SelectOne", false);
		mSelectFile = bundle.getBoolean("SelectFile", false);
		String latestPath = bundle.getString("LatestPath");
		
		Button buttonConfirm = (Button) findViewById(R.id.btn_ok);
		buttonConfirm.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				if(selectedPaths.size() > 0)
				{
					// The selected paths go back in the launching intent itself, under the same
					// key they arrived with.
					getIntent().putExtra("SelectedPaths", 
										selectedPaths.toArray(new String[0]));
					setResult(RESULT_OK, getIntent());
					mCanFinish = true;
					finish();
				}
				
				else
				{
					Toast.makeText(MyFileManager.this, 
							       MyFileManager.this.getResources()
							       					 .getString(R.string.text_no_dir_selected), 
							       Toast.LENGTH_SHORT).show();
				}
				
			}
		});	
		
		// File mode needs no confirm button: clicking a file returns it at once.
		if(mSelectFile)
			buttonConfirm.setVisibility(View.GONE);

		
		ImageButton buttonCancle = (ImageButton) findViewById(R.id.btn_back);
		buttonCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				mCanFinish = true;
				finish();	
			}
		});
		
		if(latestPath != null && latestPath.length() > 0)
			getFileDir(latestPath);
		else
			getFileDir(rootPath);
	}
	
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "KEYCODE_BACK");
			
			// A leading "b1" means the list is below the root, and paths.get(1) holds the parent.
			// For example, in /sdcard/Docs back opens /sdcard.
			if(items.size() > 0 && items.get(0).equals("b1"))
			{
				getFileDir(paths.get(1));
				consume = true;
			}else{
				mCanFinish = true;
				finish();
				consume = true;
			}
				
		}else
			consume = super.onKeyDown(keyCode, event);
		
		return consume;
    }

	private void getFileDir(String filePath) {
		mPath.setText(filePath);

		if (items == null)
			items = new ArrayList<String>();
		else
			items.clear();

		if (paths == null)
			paths = new ArrayList<String>();
		else
			paths.clear();

		File dir = new File(filePath);
		File[] files = dir.listFiles();

		// Below the root, "b1" and "b2" mark the entries for the root and the parent directory
		if (!filePath.equals(rootPath)) {
			
			items.add("b1");
			paths.add(rootPath);

			items.add("b2");
			paths.add(dir.getParent());
		}
		
		// listFiles returns null when the path is not a readable directory. The list then holds
		// only the two navigation entries, or nothing at the root.
		if (files == null)
			return;
		
		for(int i = 0; i < files.length; i++)
		{
			File file = files[i];
			
			if (file.isDirectory() && file.canRead()) 
			{
				items.add(file.getName());
				paths.add(file.getPath());
			}
			
			if(mSelectFile && file.isFile() && file.canRead()) 
			{
				// A file is listed only when getFileIcon returns a non-null value for its path.
				String extensionName = UserData.getFileIcon(file.getPath());
				if(extensionName != null)
				{
					items.add(file.getName());
					paths.add(file.getPath());
				}
			}	
			
		}
		
		// The adapter is built once with the shared selectedPaths set; later directories only
		// replace its data.
		if(myAdapter == null)
		{
			myAdapter = new MyAdapter(this, items, paths, selectedPaths, mSelectOne, mSelectFile);
			setListAdapter(myAdapter);
		}else
			myAdapter.setData(items, paths);
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		File file = new File(paths.get(position));
		Log.d(TAG, file.getAbsolutePath());
			
		if (file.isDirectory()) {
			// In file mode, the browsed directory is remembered in UserData.mLatestPath.
			if(mSelectFile)
				UserData.mLatestPath = file.getPath();
			getFileDir(paths.get(position));
		}
		else if (mSelectFile) 
		{
			String path = file.getPath();
			Intent intent = getIntent();
			intent.putExtra("PathName", path);
			setResult(RESULT_OK, intent);
			// super.finish skips the override below, which would otherwise move up one directory
			// instead of closing.
			super.finish();
		}

	}
	
	@Override
	public void finish()
	{
		Log.d(TAG, "finish");
		// Closes only after an explicit exit or at the root. Otherwise, for example, a finish call
		// at /sdcard/Docs moves the list to /sdcard.
		if (mCanFinish || mPath.getText().equals(rootPath))
			super.finish();
		else
			getFileDir(paths.get(1));
		
	}
}
