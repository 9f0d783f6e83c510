// Stand-in for the IM SDK's chat panel: lists one conversation of the in-process IMCloud above a ChatInputPanel.
package imsdk.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import imsdk.data.IMCloud;
import imsdk.views.IMEmotionTextView;

public class ChatPanelHost extends LinearLayout {
	static final class MessageList {
		ListView mListView;
		BaseAdapter mAdapter;
	}

	final MessageList messageList = new MessageList();
	private String mConversationKey;
	private String mPeerName;
	private boolean mUserNameVisible = true;
	// Shows the messages that arrive in the conversation while the view is on screen.
	private final ScrollToBottomListener mArrivals = new ScrollToBottomListener(this);

	public ChatPanelHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		messageList.mListView = new ListView(context);
		messageList.mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return messages().size();
			}

			@Override
			public Object getItem(int position) {
				return messages().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				IMEmotionTextView row = convertView != null ? (IMEmotionTextView) convertView : new IMEmotionTextView(getContext());
				IMCloud.Message message = messages().get(position);
				boolean mine = message.from.equals(IMCloud.signedInUser());
				String name = mine ? "我" : mPeerName != null ? mPeerName : message.from;
				row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
				row.setStaticEmotionText(mUserNameVisible ? name + ": " + message.text : message.text);
				return row;
			}
		};
		messageList.mListView.setAdapter(messageList.mAdapter);
		addView(messageList.mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(new ChatInputPanel(this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private List<IMCloud.Message> messages() {
		return mConversationKey == null ? Collections.<IMCloud.Message>emptyList() : IMCloud.messages(mConversationKey);
	}

	protected void setConversation(String key) {
		mConversationKey = key;
		new ScrollToBottomListener(this).onSuccess();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IMCloud.watch(mArrivals, mConversationKey);
	}

	@Override
	protected void onDetachedFromWindow() {
		IMCloud.watch(mArrivals, null);
		super.onDetachedFromWindow();
	}

	protected void setPeerName(String name) {
		mPeerName = name;
	}

	public void setUserNameVisible(boolean visible) {
		mUserNameVisible = visible;
		messageList.mAdapter.notifyDataSetChanged();
	}

	void send(String text) {
		IMCloud.send(mConversationKey, text, new ScrollToBottomListener(this));
	}
}
