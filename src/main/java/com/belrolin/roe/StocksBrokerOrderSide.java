/*
 * The two sides an order can take.
 */
package com.belrolin.roe;

public enum StocksBrokerOrderSide { BUY, SELL }
