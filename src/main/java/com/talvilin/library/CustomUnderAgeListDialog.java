/*
 * Shows a dialog with the given title, a message line, an OK button that closes it, and a list
 * with one row per string in itemArray. The constructor only stores the title and items. onCreate
 * binds the views and builds the list adapter, so setMessage works only after the dialog has been
 * created.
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

public class CustomUnderAgeListDialog extends Dialog {
	
	private Button btn_cancel;
	private Button btn_ok;
	private TextView tv_message;
	
	private int which;
	private String title;
	private ArrayAdapter<String> listAdapter;
	private ArrayList<String> itemArray;
	
    /**
     * Stores a reference to itemArray rather than a copy. Its items are added to the adapter only
     * in onCreate, so changes made to the list before then show up in the dialog.
     */
    public CustomUnderAgeListDialog(Context context, String title, ArrayList<String> itemArray) {
        super(context);
        
        this.itemArray = itemArray;
        this.which = 0;
        this.title = title;
        
        setContentView(R.layout.custom_under_age_list_dialog);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_under_age_list_dialog);
        setTitle(this.title);
        tv_message = (TextView) findViewById(R.id.tv_message);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(CustomDialogClickListener);
        // Each row is inflated from the devicename layout, and its string is written into the
        // label_device TextView in that row.
        listAdapter = new ArrayAdapter<String>(getContext(), R.layout.devicename, R.id.label_device);

        final ListView listView = (ListView) findViewById(R.id.devices);

        listAdapter.addAll(itemArray);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(mDeviceClickListener);

    }
    
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            log("Item Clicked");
        }
    };

    /**
     * tv_message stays null until onCreate has run, so calling this any earlier throws a
     * NullPointerException.
     */
    public void setMessage(String tmp)
    {
    	tv_message.setText(tmp);
    }
    
    
    /**
     * Package-visible rather than private. It closes the dialog without passing on which row, if
     * any, was tapped.
     */
    View.OnClickListener CustomDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            log("Button Clicked");
            dismiss();
            
        }
    };
    
    private void log(String msg) {
       
    }
}
