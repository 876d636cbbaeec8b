/*
 * Shared string constants for the demo payment flow: a landscape flag key, fixed demo user,
 * product, amount and exchange-rate values, and the payment notification URI.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

public interface Constants
{
  static final String IS_LANDSCAPE = "is_landscape";
  
  static final String DEMO_PAY_APP_USER_ID = "1888";
  static final String DEMO_PAY_PRODUCT_ID = "1";
  static final String DEMO_FIXED_PAY_MONEY_AMOUNT = "100";
  static final String DEMO_NOT_FIXED_PAY_MONEY_AMOUNT = "0";
  static final String DEMO_PAY_EXCHANGE_RATE = "10";
  static final String DEMO_APP_SERVER_NOTIFY_URI = "http://pay.example/IAPServer/payment_360safe_android.jsp"; //支付通知地址
}
