// Stand-in for the CK channel/billing SDK's listener (the SDK is not here).
package com.ck.sdk;

public interface CKSDKListener {
	void onPayResult(int code, String msg);
}
