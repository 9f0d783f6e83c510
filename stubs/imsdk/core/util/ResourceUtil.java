// Stand-in for the IM SDK's resource lookup: a resource id by type and name, 0 when there is none.
package imsdk.core.util;

import android.content.Context;

public final class ResourceUtil {
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
