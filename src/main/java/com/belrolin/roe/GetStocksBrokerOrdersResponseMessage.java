/*
 * Response to an order listing, built by appending orders one at a time with addOrders.
 */
package com.belrolin.roe;

import java.util.ArrayList;
import java.util.List;

// Carries the broker's orders, or the status text of the error.
public final class GetStocksBrokerOrdersResponseMessage extends com.neeve.sma.MessageView {

    /**
     * Created with the message, so getOrders never returns null and an empty list means no orders
     * were added. Duplicates are kept.
     */
    private final List<StocksBrokerOrderFields> _orders = new ArrayList<>();
    private String _status;

    public static GetStocksBrokerOrdersResponseMessage create() { return new GetStocksBrokerOrdersResponseMessage(); }

    public List<StocksBrokerOrderFields> getOrders() { return _orders; }
    public void addOrders(StocksBrokerOrderFields order) { _orders.add(order); }
    public String getStatus() { return _status; }
    public void setStatus(String value) { _status = value; }
}
