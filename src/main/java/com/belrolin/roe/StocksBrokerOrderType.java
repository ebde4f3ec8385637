/*
 * Order types; the example places LIMIT and MARKET orders.
 */
package com.belrolin.roe;

public enum StocksBrokerOrderType { MARKET, LIMIT, STOP, STOP_LIMIT }
