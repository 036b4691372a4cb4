// Stand-in for TalkingData's missions (the SDK is not here): logged under "TalkingData".
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAMission {
	public static void onBegin(String missionId) {
		Log.d(TalkingDataGA.TAG, "mission onBegin " + missionId);
	}

	public static void onCompleted(String missionId) {
		Log.d(TalkingDataGA.TAG, "mission onCompleted " + missionId);
	}

	public static void onFailed(String missionId, String cause) {
		Log.d(TalkingDataGA.TAG, "mission onFailed " + missionId + " " + cause);
	}
}
