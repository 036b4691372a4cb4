/*
 * Static wrappers that the game calls to report bonuses, purchases, payments, levels and sign-in
 * or sign-out to UMGameAgent. Each method passes its arguments straight on in the same order, and
 * no state is kept between calls.
 */
package com.ralnetra.umeng;

import com.umeng.analytics.game.UMGameAgent;

public class UMeng {

	public static void umengBonus(int bonus, int count) {

		UMGameAgent.bonus(bonus, count);
	}

	public static void umengBuy(String item, int count, float price) {

		UMGameAgent.buy(item, count, price);
	}

	public static void umengFailLevel(String level) {

		UMGameAgent.failLevel(level);
	}

	public static void umengFinishLevel(String level) {

		UMGameAgent.finishLevel(level);
	}

	public static void umengPayForCoin(float money, float coin, int source) {

		UMGameAgent.pay(money, coin, source);
	}

	public static void umengPayForItem(float money, String item, int count, float price, int source) {

		UMGameAgent.pay(money, item, count, price, source);
	}

	public static void umengSetPlayerLevel(int level) {

		UMGameAgent.setPlayerLevel(level);
	}

	public static void umengStartLevel(String level) {

		UMGameAgent.startLevel(level);
	}

	public static void umengUse(String item, int count, float price) {

		UMGameAgent.use(item, count, price);
	}

	public static void umengUserExit(String playerId) {

		// playerId is only printed here, because onProfileSignOff takes no arguments.
		System.out.println("umengUserExit useId  " + playerId);
		UMGameAgent.onProfileSignOff();
	}

	public static void umengUserLogin(String provider, String playerId) {

		System.out.println("umengUserLogin channel  " + provider + "useId  "
				+ playerId);
		// The provider is passed first and the player id second, as received.
		UMGameAgent.onProfileSignIn(provider, playerId);
	}


}
