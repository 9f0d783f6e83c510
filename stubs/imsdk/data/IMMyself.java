// Stand-in for the IM SDK's signed-in user (imsdk.data.IMMyself); signs in to the in-process IMCloud.
package imsdk.data;

public final class IMMyself {
	public interface OnActionListener {
		void onSuccess();

		void onFailure(String error);
	}

	public interface OnActionResultListener {
		void onSuccess(Object result);

		void onFailure(String error);
	}

	private static String sCustomUserID = "";
	private static String sPassword = "";

	public static void setCustomUserID(String customUserID) {
		sCustomUserID = customUserID;
	}

	public static String getCustomUserID() {
		return sCustomUserID;
	}

	// Any password is accepted.
	public static void setPassword(String password) {
		sPassword = password;
	}

	// Signing in also makes the user's groups readable (IMMyselfGroup.isInitialized).
	public static void login(boolean autoLogin, long timeoutInSeconds, final OnActionListener listener) {
		final boolean ok = sCustomUserID.length() > 0;
		if (ok) {
			IMCloud.sSignedInUser = sCustomUserID;
		}
		if (listener != null) {
			IMCloud.post(new Runnable() {
				@Override
				public void run() {
					if (ok) {
						listener.onSuccess();
					} else {
						listener.onFailure("no user id");
					}
				}
			});
		}
	}
}
