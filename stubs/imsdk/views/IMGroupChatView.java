// Stand-in for the IM SDK's group chat view: the conversation of one group.
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;

import imsdk.chat.ui.ChatPanelHost;
import imsdk.data.IMCloud;

public class IMGroupChatView extends ChatPanelHost {
	public IMGroupChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGroupID(String groupID) {
		setConversation(IMCloud.groupKey(groupID));
	}
}
