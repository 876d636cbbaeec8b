/*
 * Carries the fields of one payment request as plain strings, each with a setter, and each with a
 * getter except the exchange rate. Nothing is parsed or checked here, and every field stays null
 * until it is set. toString writes all twelve fields, the access token included, in declaration
 * order.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

/** What a payment asks the store SDK for. */
public class QihooPayInfo {
	private String qihooUserId;
	/**
	 * The amount is kept as text, and no number format is enforced in this class.
	 */
	private String moneyAmount;
	private String appOrderId;
	private String exchangeRate;
	private String productName;
	private String productId;
	private String notifyUri;
	private String appName;
	/**
	 * toString prints this value along with the other fields.
	 */
	private String accessToken;
	private String appUserName;
	private String appUserId;
	private String appExt1;

	public void setQihooUserId(String qihooUserId) {
		this.qihooUserId = qihooUserId;
	}

	public String getQihooUserId() {
		return qihooUserId;
	}

	public void setMoneyAmount(String moneyAmount) {
		this.moneyAmount = moneyAmount;
	}

	public String getMoneyAmount() {
		return moneyAmount;
	}

	public void setAppOrderId(String appOrderId) {
		this.appOrderId = appOrderId;
	}

	public String getAppOrderId() {
		return appOrderId;
	}

	/**
	 * The exchange rate has no getter, so toString is its only reader in this class.
	 */
	public void setExchangeRate(String exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setNotifyUri(String notifyUri) {
		this.notifyUri = notifyUri;
	}

	public String getNotifyUri() {
		return notifyUri;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	public String getAppUserName() {
		return appUserName;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public String getAppUserId() {
		return appUserId;
	}

	public void setAppExt1(String appExt1) {
		this.appExt1 = appExt1;
	}

	public String getAppExt1() {
		return appExt1;
	}

	@Override
	public String toString() {
		// A field that was never set prints as "null", for example "appExt1=null".
		return "QihooPayInfo[qihooUserId=" + qihooUserId + ", moneyAmount=" + moneyAmount + ", appOrderId=" + appOrderId + ", exchangeRate=" + exchangeRate + ", productName=" + productName + ", productId=" + productId + ", notifyUri=" + notifyUri + ", appName=" + appName + ", accessToken=" + accessToken + ", appUserName=" + appUserName + ", appUserId=" + appUserId + ", appExt1=" + appExt1 + "]";
	}
}
