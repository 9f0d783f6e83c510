// Stand-in for the IM SDK's send/voice switch button: a button with text and an image beside it.
package imsdk.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;

final class SendSwitchButton extends Button {
	SendSwitchButton(Context context) {
		super(context);
	}

	void setImageResource(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	void setImageDrawable(Drawable drawable) {
		setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
}
