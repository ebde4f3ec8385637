/*
 * Response to placing an order. The example takes order ids from it for the later get and cancel
 * calls, and prints the status beside the order.
 */
package com.belrolin.roe;

// Carries the broker's order, or the status text of the error.
public final class PlaceStocksBrokerOrderResponseMessage extends com.neeve.sma.MessageView {

    private StocksBrokerOrderFields _order;
    private String _status;

    public static PlaceStocksBrokerOrderResponseMessage create() { return new PlaceStocksBrokerOrderResponseMessage(); }

    public StocksBrokerOrderFields getOrder() { return _order; }
    public void setOrder(StocksBrokerOrderFields value) { _order = value; }
    public String getStatus() { return _status; }
    public void setStatus(String value) { _status = value; }
}
