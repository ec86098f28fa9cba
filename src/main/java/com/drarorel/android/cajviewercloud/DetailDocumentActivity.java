/*
 * Shows one server document. onCreate takes the CnkiServerData passed as the "data" extra and
 * hands it, with a listener, to the DocumentViewFragment in the layout. Both listener callbacks
 * just close the activity. The static detailData holder is separate from that extra and is only
 * written and read through SetDetailData and GetDetailData.
 */
package com.drarorel.android.cajviewercloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.drarorel.android.customwidget.DocumentViewFragment;
import com.drarorel.android.data.server.CnkiServerData;

public class DetailDocumentActivity extends BaseActivity{
	
	DocumentViewListener mDocumentViewListener = new DocumentViewListener();
	private static CnkiServerData detailData = null;
	public static int msView_Back = -1;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 		
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.activity_detail_docment);		
		Intent intent = getIntent();
		// The starting intent must carry extras with a serializable "data" entry; if it has no
		// extras, getExtras() returns null and this line throws.
		CnkiServerData data = (CnkiServerData)intent.getExtras().getSerializable("data");
    	
    	DocumentViewFragment documentView = (DocumentViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_document_view);
    	documentView.initial(data, mDocumentViewListener);
	} 
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	} 
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		return super.onKeyDown(keyCode,event);
	}
	

	
	private class DocumentViewListener implements DocumentViewFragment.DocumentViewFragmentListener 
	{
		
		@Override
		public void onBackToLast() 
		{
			finish();
		}
		
		@Override
		public void onRead()
		{
			finish();
		}

		
	}
	
	public static void SetDetailData(CnkiServerData data)
	{
		detailData = data;
	}
	
	public static CnkiServerData GetDetailData()
	{
		return detailData;
	}
}
