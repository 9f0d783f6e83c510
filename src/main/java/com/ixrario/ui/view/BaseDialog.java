/*
 * A dialog whose content, click wiring, texts, auto-dismiss and touch-outside behaviour all come
 * from constructor arguments. The constructors only store fields; everything takes effect in
 * onCreate, which runs when the dialog is first shown. onCreate sets the layout as content, then
 * attaches one shared callback to each listed view id and fills the listed TextViews with their
 * strings. After that it may schedule an automatic dismiss, and it applies the touch-outside
 * setting last. Subclasses such as the input dialog look up their views only after show for this
 * reason.
 */
package com.ixrario.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixrario.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BaseDialog extends Dialog {
	private Context mContext;
	/**
	 * A value of 0 means no layout: onCreate then sets no content view and skips the click and
	 * text wiring.
	 */
	protected int layout =0;
	/**
	 * This is the delay in milliseconds before the automatic dismiss. It is used only when dismiss
	 * is true, and constructors that take no time keep 1000.
	 */
	protected long time = 1000;
	protected boolean dismiss;
	protected ArrayList<Integer> idList;
	protected  BaseDialogOnclick onclick ;
	private String title=null;
	/**
	 * This value goes to setCanceledOnTouchOutside, so the dialog closes on an outside touch
	 * unless a constructor sets it to false.
	 */
	private boolean outside = true;
	private HashMap<Integer,String> titleStr;
    public BaseDialog(Context context) {
        super(context,R.style.CommonDialog);
    }
    
    /**
     * Unlike the other constructors, this one applies no CommonDialog style and no layout, so
     * onCreate only applies the touch-outside setting.
     */
    protected BaseDialog(Context context, boolean cancelable,
    		DialogInterface.OnCancelListener cancelListener) {
    	super(context, cancelable, cancelListener);
    }
    public BaseDialog(Context context,int layout) {
        super(context,R.style.CommonDialog);
        this.layout=layout;
    }
    
    public BaseDialog(Context context,int layout,boolean dismiss) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    }
    
    public BaseDialog(Context context,int layout,boolean dismiss,long time) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.time=time;
    }
    
    public BaseDialog(Context context,int layout,boolean dismiss,long time,ArrayList<Integer> idList, BaseDialogOnclick onclick) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.idList=idList;
    	this.onclick=onclick;
    	this.time=time;
    }
    public BaseDialog(Context context,int layout,boolean dismiss,long time,ArrayList<Integer> idList, BaseDialogOnclick onclick,boolean outside) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.idList=idList;
    	this.onclick=onclick;
    	this.time=time;
    	this.outside=outside;
    }
    public BaseDialog(Context context,int layout,boolean dismiss,ArrayList<Integer> idList, BaseDialogOnclick onclick) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.idList=idList;
    	this.onclick=onclick;
    }
    
    /**
     * This is the only constructor that stores the context. onCreate needs that context to take
     * the inflater path, and the title string serves only as the flag that selects it.
     */
    public BaseDialog(Context context,int layout,boolean dismiss,ArrayList<Integer> idList, BaseDialogOnclick onclick,String title) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.idList=idList;
    	this.onclick=onclick;
    	this.title=title;
    	this.mContext =context;
    }
    public BaseDialog(Context context,int layout,boolean dismiss,ArrayList<Integer> idList, BaseDialogOnclick onclick,boolean outside) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.idList=idList;
    	this.onclick=onclick;
    	this.outside=outside;
    }
    public BaseDialog(Context context,int layout,boolean dismiss,ArrayList<Integer> idList,HashMap<Integer,String> titleStr, BaseDialogOnclick onclick) {
    	super(context,R.style.CommonDialog);
    	this.layout=layout;
    	this.dismiss=dismiss;
    	this.idList=idList;
    	this.onclick=onclick;
    	this.titleStr=titleStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(layout != 0){
        	// Both branches set the same layout. This one inflates through the stored context and
        	// can only run after the title constructor.
        	if(title!=null && mContext !=null){
        		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
        				 (Context.LAYOUT_INFLATER_SERVICE);
        		 View convertView=inflater.inflate(layout,null);
        		 super.setContentView(convertView);
        	}else{
        		super.setContentView(layout);
        	}
            if(idList != null&&idList.size()>0){
            	for(int i=0;i<idList.size();i++){
            		// Every listed id forwards its clicks to the same callback, which must tell
            		// views apart by the view it receives. Each id must exist in the layout,
            		// because the result of findViewById is used directly.
            		findViewById(idList.get(i)).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						onclick.onClick(v);						
    					}
    				});
            	}
            }
            if(titleStr!=null){
            	Set<Map.Entry<Integer, String>> txtTitle= titleStr.entrySet();
    			Iterator<Map.Entry<Integer, String>> it = txtTitle.iterator();
    			while(it.hasNext()){
    				Map.Entry<Integer, String> me = it.next();		                					
    				Integer key = me.getKey();
    				String val = me.getValue();
    				// The cast assumes each key is the id of a TextView in the layout.
    				TextView t =(TextView) findViewById(key);
    				t.setText(val);
    			}
            }
        }
        if (dismiss) {
            // The countdown starts when onCreate runs, not at any user action. With the default
            // time, the dialog closes one second after it first appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseDialog.this.dismiss();
                }
            }, time);
        }
        setCanceledOnTouchOutside(outside);
    }
    public interface BaseDialogOnclick{
    	void onClick(View v);
    }

}
