/*
 * Lets PayTools start a payment, either by code and count alone or with the order's details as
 * well.
 */
package com.prinefen;

public interface PayInterface {
	public void pay(String payCode, int buyNum);

	public void pay(String payCode, int buyNum, int price, String name, String desc, int randNum);
}
