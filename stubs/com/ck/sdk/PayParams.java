// Stand-in for the CK channel/billing SDK's order (the SDK is not here).
package com.ck.sdk;

public class PayParams {
	private String productId, productName, productDesc;
	private int price, buyNum = 1;

	public void setProductId(String productId) { this.productId = productId; }
	public void setProductName(String productName) { this.productName = productName; }
	public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
	public void setPrice(int price) { this.price = price; }
	public void setBuyNum(int buyNum) { this.buyNum = buyNum; }

	@Override
	public String toString() {
		return productId + ", " + productName + ", " + productDesc + ", " + price + ", " + buyNum;
	}
}
