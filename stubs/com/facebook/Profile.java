// Stand-in for the Facebook SDK's profile of the signed-in user.
package com.facebook;

public class Profile {
	private static Profile sCurrent;
	private final String mId;

	public Profile(String id) {
		mId = id;
	}

	public static Profile getCurrentProfile() {
		return sCurrent;
	}

	public static void setCurrentProfile(Profile profile) {
		sCurrent = profile;
	}

	public String getId() {
		return mId;
	}
}
