package com.ixrario.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrario.R;

import java.util.ArrayList;

/**
 * Dialog showing the entries of R.array.shareArr under a caption; row taps go to the listener
 * passed to the constructor.
 */
public class ShareDialog extends Dialog {
	public ArrayList<String> todoItems;
	private ArrayAdapter<String> adapter;
	private ListView mListView;
	private AdapterView.OnItemClickListener mOnClickListener;
	private String name = "";
	public ShareDialog(Context context,
			AdapterView.OnItemClickListener onClickListener,String name) {
		super(context,R.style.CommonDialog);
		this.mOnClickListener = onClickListener;
		this.name = name;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		
		mListView = (ListView) findViewById(R.id.listView1);
		todoItems = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(getContext() , R.layout.shareitembg, todoItems);
		mListView.setAdapter(adapter);
		TextView titleTextView = (TextView) findViewById(R.id.textView1);
		titleTextView.setText(name);
		String[] arr = getContext().getResources().getStringArray(R.array.shareArr);
		for(int i=0;i<arr.length;i++){
			todoItems.add(arr[i]);
		}
        // The adapter was attached while the list was empty, so it must be told about the added
        // rows.
        adapter.notifyDataSetChanged();
        mListView.setOnItemClickListener(mOnClickListener);
	}

}
