/*
 * Shared order states, used as an order's normalized status.
 */
package com.belrolin.roe;

public enum StocksBrokerOrderStatus { OPEN, PARTIALLY_FILLED, FILLED, CANCELLED, REJECTED }
