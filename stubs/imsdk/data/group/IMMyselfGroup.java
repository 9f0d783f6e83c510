// Stand-in for the IM SDK's groups of the signed-in user (imsdk.data.group.IMMyselfGroup), kept in this process.
package imsdk.data.group;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import imsdk.data.IMCloud;
import imsdk.data.IMMyself;

public final class IMMyselfGroup {
	private static final class Group {
		final String name;
		final String owner;

		Group(String name, String owner) {
			this.name = name;
			this.owner = owner;
		}
	}

	private static final Map<String, Group> sGroups = new LinkedHashMap<String, Group>();
	private static int sLastGroupID = 0;

	public static boolean isInitialized() {
		return IMCloud.signedInUser().length() > 0;
	}

	// Nothing joins a group, so the groups a user is in are the ones it owns.
	public static List<String> getMyGroupsList() {
		return getMyOwnGroupIDList();
	}

	public static List<String> getMyOwnGroupIDList() {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Group> entry : sGroups.entrySet()) {
			if (entry.getValue().owner.equals(IMCloud.signedInUser())) {
				ids.add(entry.getKey());
			}
		}
		return ids;
	}

	public static void createGroup(String name, final IMMyself.OnActionResultListener listener) {
		final String owner = IMCloud.signedInUser();
		final String groupID = String.valueOf(sLastGroupID + 1);
		if (owner.length() > 0) {
			sLastGroupID++;
			sGroups.put(groupID, new Group(name, owner));
		}
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				if (owner.length() > 0) {
					listener.onSuccess(groupID);
				} else {
					listener.onFailure("not logged in");
				}
			}
		});
	}
}
