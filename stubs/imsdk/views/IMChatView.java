// Stand-in for the IM SDK's one-to-one chat view: the conversation between the signed-in IM user and another user.
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;

import imsdk.chat.ui.ChatPanelHost;
import imsdk.data.IMCloud;

public class IMChatView extends ChatPanelHost {
	public IMChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomUserID(String customUserID) {
		setConversation(IMCloud.chatKey(IMCloud.signedInUser(), customUserID));
	}

	// The other user's name, shown on that user's messages when names are visible.
	public void setTitle(String title) {
		setPeerName(title);
	}
}
