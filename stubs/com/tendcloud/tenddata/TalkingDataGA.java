// Stand-in for the TalkingData game analytics SDK, which is not here: what it is given is logged
// under the tag "TalkingData".
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
	public static final String TAG = "TalkingData";

	public static void onEvent(String eventId, Map<String, Object> eventData) {
		Log.d(TAG, "onEvent " + eventId + " " + eventData);
	}
}
