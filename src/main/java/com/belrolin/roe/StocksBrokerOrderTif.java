/*
 * Time-in-force values; the example places DAY orders.
 */
package com.belrolin.roe;

public enum StocksBrokerOrderTif { DAY, GTC }
