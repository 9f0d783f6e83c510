/*
 * Shows a fixed page of sect rules, with a title bar drawn by the layout itself rather than the
 * window. onCreate binds the views first and then fills them, and the left title area closes the
 * page. Each block of text is built from HTML, so it carries coloured spans and line breaks.
 */
package com.ixrario.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrario.R;

public class SectRuleActivity extends BaseActivity
{
	private TextView ruleHeadTV;
	private TextView ruleSectDescTV;
	private TextView ruleSectContentTV;
	private TextView titleTV;
	private TextView leftTV;
	private RelativeLayout leftRL;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_sect_rule);
		// initView must run before initData, because initData uses the fields that initView
		// assigns and would hit null views otherwise.
		initView();
		initData();
	}

	private void initView()
	{
		ruleHeadTV = (TextView) findViewById(R.id.rule_head);
		ruleSectDescTV = (TextView) findViewById(R.id.rule_sect_desc);
		ruleSectContentTV = (TextView) findViewById(R.id.rule_sect_content);
		titleTV = (TextView) findViewById(R.id.mid);
	    leftRL = (RelativeLayout) findViewById(R.id.left);          
	    leftTV = (TextView) findViewById(R.id.lefttext);
	}

	private void initData()
	{
		titleTV.setText("派务规则");
		// The left area is shown and works as a back button that finishes this activity.
		leftRL.setVisibility(View.VISIBLE);
		leftTV.setText("门派");
		leftRL.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// &nbsp; entities keep the paragraph indent; Html.fromHtml collapses plain leading spaces.
		ruleHeadTV.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;道不同，不相为谋，股市技术万千，混沌无序，需定己后市场方定，定之后而谋，谋之后而胜。不怕千招会，就怕一招绝，门派即为<font color='#ff1d00'>专研某一确定技术</font>的圣地，让有共同追求的人齐心协力开创盛世！"));
		ruleSectDescTV.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;门派创始人即为掌门，掌门权利最大，但也承担了把门派发扬光大的艰巨任务。派众可以在门派内学习、进步、升职，最后独当一面，成为掌门的左右臂."));
		// The br tags put each numbered rule on its own line, and each number is coloured with a
		// font tag.
		ruleSectContentTV.setText(Html.fromHtml("<font color='#bd192c'>1、</font>掌门可以提拔、任命各级门众。<br><font color='#bd192c'>2、</font>掌门、长老可以处理入门申请。<br><font color='#bd192c'>3、</font>掌门可以开除任意门众。<br><font color='#bd192c'>4、</font>高级别可以查看低级别的秘籍。<br><font color='#bd192c'>5、</font>每人不可以同时加入多个门派。<br><font color='#bd192c'>6、</font>门派最多人数500人。<br><font color='#bd192c'>7、</font>3个月内，门派人数少于20人，门派可能会被解散。"));
	}
}
