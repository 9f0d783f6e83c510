/*
 * Restyles the panel's single send-or-voice button on each text change, depending on whether the
 * edit text holds any characters. With text, the button shows the send look; when the text is
 * empty, it shows the voice look. Custom resource ids, text and color stored on the panel are used
 * when set. Otherwise the code falls back to bundled drawables looked up by name, a default label
 * and black text.
 */
package imsdk.chat.ui;

import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import imsdk.core.util.ResourceUtil;

// 根据输入框是否有内容，在发送按钮和语音按钮之间切换外观
final class SendButtonWatcher implements TextWatcher {
	private ChatInputPanel panel;

	SendButtonWatcher(ChatInputPanel inputPanel) {
		panel = inputPanel;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Checks the edit text's current content rather than the callback's s argument; any length
		// above zero selects send mode.
		if (panel.mContentEditText.getText().length() > 0) {
			// 发送按钮的背景
			if (panel.mSendBtnTextBackgroundResId >= 0) {
				panel.mSendOrAudioSwitchBtn.setBackgroundResource(panel.mSendBtnTextBackgroundResId);
			} else {
				// setBackground exists only from API 16, so older versions go through
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16) {
					panel.mSendOrAudioSwitchBtn.setBackgroundDrawable(panel.getResources().getDrawable(
							ResourceUtil.getResourceId(panel.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				} else {
					panel.mSendOrAudioSwitchBtn.setBackground(panel.getResources().getDrawable(
							ResourceUtil.getResourceId(panel.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				}
			}

			if (panel.mSendBtnTextImageResId >= 0) {
				panel.mSendOrAudioSwitchBtn.setImageResource(panel.mSendBtnTextImageResId);
			} else {
				// Clears any voice icon left over from voice mode.
				panel.mSendOrAudioSwitchBtn.setImageDrawable(null);
			}

			// 发送按钮的文本
			String sendText = "发送";
			if (panel.mSendBtnText != null) {
				sendText = panel.mSendBtnText;
			}
			panel.mSendOrAudioSwitchBtn.setText(sendText);

			// 发送按钮的文本颜色
			if (panel.mSendBtnTextColor != 0) {
				panel.mSendOrAudioSwitchBtn.setTextColor(panel.mSendBtnTextColor);
			} else {
				panel.mSendOrAudioSwitchBtn.setTextColor(Color.BLACK);
			}
		} else {
			// Unlike the background checks, this custom voice image id must be strictly positive
			// to be used.
			if (panel.mSendBtnVoiceImageResId > 0) {
				panel.mSendOrAudioSwitchBtn.setImageResource(panel.mSendBtnVoiceImageResId);
			} else {
				panel.mSendOrAudioSwitchBtn.setImageDrawable(panel.getResources().getDrawable(
						ResourceUtil.getResourceId(panel.mActivityReference.get(), "drawable", "im_chatting_setmode_voice_btn_normal")));
			}
			
			if (panel.mSendBtnBackground >= 0) {
				panel.mSendOrAudioSwitchBtn.setBackgroundResource(panel.mSendBtnBackground);
			} else {
				if (Build.VERSION.SDK_INT < 16) {
					panel.mSendOrAudioSwitchBtn.setBackgroundDrawable(panel.getResources().getDrawable(
							ResourceUtil.getResourceId(panel.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				} else {
					panel.mSendOrAudioSwitchBtn.setBackground(panel.getResources().getDrawable(
							ResourceUtil.getResourceId(panel.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				}
			}
			// Clears the send label so the button shows only its icon.
			panel.mSendOrAudioSwitchBtn.setText("");
		}

		// 不在文本键盘或表情键盘输入状态时打印警告
		if (!(panel.mInputState == 1 || panel.mInputState == 2))
			Log.w("im", "mInputState != INPUT_STATE_TEXT" + " " + "&&" + " " + "mInputState != INPUT_STATE_FACE " + ",  mInputState=" + panel.mInputState);
	}
}
