/*
 * Instrument kinds an order can carry; one is defined.
 */
package com.belrolin.roe;

public enum StocksBrokerInstrument { EQUITY }
