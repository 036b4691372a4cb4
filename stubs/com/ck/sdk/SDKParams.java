// Stand-in for the CK channel/billing SDK's parameters: the app's manifest meta-data.
package com.ck.sdk;

import android.os.Bundle;

public class SDKParams {
	private final Bundle values;

	SDKParams(Bundle values) {
		this.values = values;
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}
}
