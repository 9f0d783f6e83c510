/*
 * Introduces sects with one styled definition line and two buttons. Join opens SectListActivity in
 * its hottest-list mode. Create sends guests to login and other users to sect creation. A static
 * reference to this screen is set in onCreate and cleared in finish.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrario.R;
import com.ixrario.bean.GUMyUserInfo;

public class SectNoticeActivity extends BaseActivity
{
	/**
	 * Holds the instance from onCreate until finish sets it back to null.
	 */
	public static SectNoticeActivity sInstance = null;
	
	private TextView mTitleTextView;
	private Button mJoinSectBtn;
	private Button mCreateSectBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.activity_sect_notice);
		
		sInstance = this;
		
		mTitleBarMiddleView.setText("门派须知");
		mTitleTextView = (TextView) this.findViewById(R.id.sect_notice_title_textview);
		// Html.fromHtml renders the font tag, so only the leading label is drawn in red.
		mTitleTextView.setText(Html.fromHtml(
			"<font color='#bd192c'>门派： </font>具有相似投资理念和技术追求的股友聚集地。"));
		
		mJoinSectBtn = (Button) this.findViewById(R.id.sect_notice_join_btn);
		mCreateSectBtn = (Button) this.findViewById(R.id.sect_notice_create_btn);
		
		mJoinSectBtn.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Must be set before openActivity, because SectListActivity reads it in onCreate.
				// 0 selects the hottest list.
				SectListActivity.sSectType = 0;
				BaseActivity.openActivity(SectNoticeActivity.this, SectListActivity.class, "门派");
			}
		});
		
		mCreateSectBtn.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Guests cannot create a sect here, so they are routed to login instead.
				if(GUMyUserInfo.getInstance().isGuest())
				{
					SectNoticeActivity.openActivity(SectNoticeActivity.this, LoginActivity.class, "门派须知");
				}
				else
				{
					SectNoticeActivity.openActivity(SectNoticeActivity.this, CreateSectActivity.class, "取消");
				}
			}
		});				
	}
	
	@Override
    public void finish()
    {
		sInstance = null;
		super.finish();
    }
}
