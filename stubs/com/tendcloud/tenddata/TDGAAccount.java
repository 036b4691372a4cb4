// Stand-in for TalkingData's player account (the SDK is not here): each setter is logged under
// "TalkingData".
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
	public enum AccountType { REGISTERED }

	public enum Gender { MALE }

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Unlike TalkingData, which records the account for its analytics, this stub only logs the id.
	 */
	public static TDGAAccount setAccount(String accountId) {
		Log.d(TalkingDataGA.TAG, "setAccount " + accountId);
		return new TDGAAccount(accountId);
	}

	private void log(String what, Object value) {
		Log.d(TalkingDataGA.TAG, "account " + accountId + " " + what + "=" + value);
	}

	public void setAccountType(AccountType type) { log("accountType", type); }
	public void setGameServer(String server) { log("gameServer", server); }
	public void setAccountName(String name) { log("accountName", name); }
	public void setLevel(int level) { log("level", level); }
	public void setGender(Gender gender) { log("gender", gender); }
	public void setAge(int age) { log("age", age); }
}
