// Stand-in for the IM SDK's chat input panel: a text field and a send/voice button whose look SendButtonWatcher sets.
package imsdk.chat.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class ChatInputPanel extends LinearLayout {
	EditText mContentEditText;
	SendSwitchButton mSendOrAudioSwitchBtn;
	// Negative ids (and a voice image id of 0) mean the built-in drawables; colour 0 means black.
	int mSendBtnTextBackgroundResId = -1;
	int mSendBtnTextImageResId = -1;
	String mSendBtnText;
	int mSendBtnTextColor;
	int mSendBtnVoiceImageResId;
	int mSendBtnBackground = -1;
	int mInputState = 1;
	WeakReference<Context> mActivityReference;

	ChatInputPanel(final ChatPanelHost host) {
		super(host.getContext());
		mActivityReference = new WeakReference<Context>(host.getContext());
		mContentEditText = new EditText(host.getContext());
		mSendOrAudioSwitchBtn = new SendSwitchButton(host.getContext());
		addView(mContentEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mSendOrAudioSwitchBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		SendButtonWatcher watcher = new SendButtonWatcher(this);
		mContentEditText.addTextChangedListener(watcher);
		watcher.onTextChanged("", 0, 0, 0);
		mSendOrAudioSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty field the button is the voice button, which records nothing here.
				String text = mContentEditText.getText().toString();
				if (text.length() > 0) {
					mContentEditText.setText("");
					host.send(text);
				}
			}
		});
	}
}
