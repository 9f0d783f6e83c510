// Stand-in for the IM SDK's groups of the signed-in user (imsdk.data.group.IMMyselfGroup), kept in this process.
package imsdk.data.group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import imsdk.data.IMCloud;
import imsdk.data.IMMyself;

public final class IMMyselfGroup {
	private static final class Group {
		final String name;
		final String owner;
		// The owner is a member from the start; the others as the backend adds them.
		final Set<String> members = new HashSet<String>();

		Group(String name, String owner) {
			this.name = name;
			this.owner = owner;
			members.add(owner);
		}
	}

	private static final Map<String, Group> sGroups = new LinkedHashMap<String, Group>();
	private static int sLastGroupID = 0;

	public static boolean isInitialized() {
		return IMCloud.signedInUser().length() > 0;
	}

	public static List<String> getMyGroupsList() {
		return myGroups(false);
	}

	public static List<String> getMyOwnGroupIDList() {
		return myGroups(true);
	}

	// The backend's part (server.Backend): a user who joins or leaves a sect joins or leaves its group.
	public static synchronized void setMember(String groupID, String userID, boolean member) {
		Group group = sGroups.get(groupID);
		if (group != null && member) {
			group.members.add(userID);
		} else if (group != null) {
			group.members.remove(userID);
		}
	}

	private static synchronized List<String> myGroups(boolean own) {
		String me = IMCloud.signedInUser();
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Group> entry : sGroups.entrySet()) {
			if (own ? entry.getValue().owner.equals(me) : entry.getValue().members.contains(me)) {
				ids.add(entry.getKey());
			}
		}
		return ids;
	}

	public static synchronized void createGroup(String name, final IMMyself.OnActionResultListener listener) {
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
