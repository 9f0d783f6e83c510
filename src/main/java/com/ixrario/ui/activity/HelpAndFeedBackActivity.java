/*
 * Shows the help and feedback screen and sets up its title bar: the title text is set, the left
 * area is made visible with its back text, and tapping that area closes the activity.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrario.R;

public class HelpAndFeedBackActivity extends BaseActivity {
	private TextView titleTV;
	private RelativeLayout leftRL;
	private TextView leftTV;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        initView();
	}
	private void initView(){
		titleTV = (TextView) findViewById(R.id.mid);
		leftRL = (RelativeLayout) findViewById(R.id.left);
		leftTV = (TextView) findViewById(R.id.lefttext);
		leftRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns the user to the screen that opened this one; nothing is saved.
				HelpAndFeedBackActivity.this.finish();
			}
		});
		titleTV.setText("帮助反馈");
		leftRL.setVisibility(View.VISIBLE);
		leftTV.setText("返回");
	}
}
