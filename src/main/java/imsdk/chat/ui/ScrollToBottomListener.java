/*
 * Refreshes the host's message list when an action succeeds and selects its last row, so the
 * newest entry is in view; failures are ignored.
 */
package imsdk.chat.ui;

import imsdk.data.IMMyself;

// 操作成功后刷新消息列表并滚动到最下方
final class ScrollToBottomListener implements IMMyself.OnActionListener {
	private ChatPanelHost owner;

	ScrollToBottomListener(ChatPanelHost host) {
		owner = host;
	}

	@Override
	public void onSuccess() {
		owner.messageList.mAdapter.notifyDataSetChanged();
		owner.messageList.mListView.setSelection(owner.messageList.mAdapter.getCount() - 1);
	}

	@Override
	public void onFailure(String errorMessage) {
	}
}
