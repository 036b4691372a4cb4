// Stand-in for the CK SDK's scene reports (the SDK is not here): each call is logged under "CKUser".
package com.ck.sdk.plugin;

import android.util.Log;

public class CKUser {
	public static final String TAG = "CKUser";
	private static final CKUser instance = new CKUser();

	public static CKUser getInstance() {
		return instance;
	}

	public void toMainView() { Log.d(TAG, "toMainView"); }
	public void exitMainView() { Log.d(TAG, "exitMainView"); }
	public void toStore() { Log.d(TAG, "toStore"); }
	public void exitStore() { Log.d(TAG, "exitStore"); }
	public void toSettlement() { Log.d(TAG, "toSettlement"); }
	public void exitSettlement() { Log.d(TAG, "exitSettlement"); }

	public void toLevel(int gameType, String levelId) {
		Log.d(TAG, "toLevel gameType=" + gameType + " levelId=" + levelId);
	}

	public void exitLevel(int levelType, String levelId, boolean isWin) {
		Log.d(TAG, "exitLevel levelType=" + levelType + " levelId=" + levelId + " isWin=" + isWin);
	}
}
