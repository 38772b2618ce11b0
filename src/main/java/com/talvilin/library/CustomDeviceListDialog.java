/*
 * Shows a titled dialog listing the device strings passed to the constructor, with a message line
 * and an OK button. onCreate inflates the layout and fills an ArrayAdapter from the list. OK only
 * dismisses. Row clicks go to a log method with an empty body, so choosing a row does nothing.
 * setMessage works only after onCreate, because tv_message is first assigned there.
 */
package com.talvilin.library;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomDeviceListDialog extends Dialog {
	
	
	private TextView tv_message;
	private Button btn_ok, btn_cancel;
	private int which = 0;

	private ArrayAdapter<String> listAdapter;
	
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			log("Item Clicked");
		}
	};
	
	private String title;
	private ArrayList<String> itemArray;
	
	/**
	 * Keeps the caller's list. Its items are added to the adapter only when onCreate runs, so
	 * later edits to the list are not shown.
	 */
	public CustomDeviceListDialog(Context context, String title, ArrayList<String> devices) {
		super(context);
		this.itemArray = devices;
		this.title = title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.custom_device_list_dialog);
		
		setTitle(title);
		tv_message = (TextView) this.findViewById(R.id.tv_message);
		
		btn_ok = (Button) this.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(CustomDialogClickListener);
		
		// Each row uses the devicename layout, and the string is placed in its label_device view.
		listAdapter = new ArrayAdapter<String>(getContext(), R.layout.devicename, R.id.label_device);
		
		ListView list = (ListView) findViewById(R.id.devices);
	
		listAdapter.addAll(itemArray);

		list.setAdapter(listAdapter);
	
		list.setOnItemClickListener(mDeviceClickListener);
	
	}

	
	public void setMessage(String message){
		
		tv_message.setText(message);
	}
	
	
	View.OnClickListener CustomDialogClickListener = new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  
	        	log("Button Clicked");
	        	dismiss();
	        }  
	};  
	
	// Logging is disabled
	private void log(String m){
	}
	
	
	
}
