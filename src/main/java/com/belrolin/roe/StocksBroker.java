/*
 * The brokers that requests, orders and updates can name.
 */
package com.belrolin.roe;

public enum StocksBroker { ALPACA, LIGHTSPEED, TASTYTRADE, TRADESTATION, TRADEZERO, WEBULL }
