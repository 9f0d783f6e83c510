// Stand-in for the IM SDK's emotion text view: shows the text; emotion codes stay as text.
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IMEmotionTextView extends TextView {
	public IMEmotionTextView(Context context) {
		super(context);
	}

	public IMEmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStaticEmotionText(String text) {
		setText(text);
	}
}
