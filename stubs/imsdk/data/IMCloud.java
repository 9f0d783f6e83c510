// Stand-in for the IM SDK's cloud: the signed-in user and the messages of every conversation, kept in this process.
package imsdk.data;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IMCloud {
	public static final class Message {
		public final String from;
		public final String text;

		Message(String from, String text) {
			this.from = from;
			this.text = text;
		}
	}

	static String sSignedInUser = "";
	private static final Map<String, List<Message>> sMessages = new HashMap<String, List<Message>>();
	// The chat views on screen, each with the conversation it shows: told when a message arrives there.
	private static final Map<IMMyself.OnActionListener, String> sWatchers = new HashMap<IMMyself.OnActionListener, String>();

	public static String signedInUser() {
		return sSignedInUser;
	}

	public static String chatKey(String userA, String userB) {
		return userA.compareTo(userB) < 0 ? "chat:" + userA + "|" + userB : "chat:" + userB + "|" + userA;
	}

	public static String groupKey(String groupID) {
		return "group:" + groupID;
	}

	public static List<Message> messages(String key) {
		List<Message> list = sMessages.get(key);
		if (list == null) {
			list = new ArrayList<Message>();
			sMessages.put(key, list);
		}
		return list;
	}

	// A null key: the view is no longer on screen.
	public static void watch(IMMyself.OnActionListener watcher, String key) {
		if (key == null) {
			sWatchers.remove(watcher);
		} else {
			sWatchers.put(watcher, key);
		}
	}

	public static void send(final String key, String text, final IMMyself.OnActionListener listener) {
		final boolean ok = sSignedInUser.length() > 0 && key != null;
		if (ok) {
			messages(key).add(new Message(sSignedInUser, text));
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.onSuccess();
					for (IMMyself.OnActionListener watcher : new ArrayList<IMMyself.OnActionListener>(sWatchers.keySet())) {
						if (key.equals(sWatchers.get(watcher))) {
							watcher.onSuccess();
						}
					}
				} else {
					listener.onFailure("not logged in");
				}
			}
		});
	}

	// Answers reach the caller on the main thread, as from the network.
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
