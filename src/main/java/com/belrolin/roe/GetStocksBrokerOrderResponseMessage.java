/*
 * Response to a one-order lookup; both fields start null. The example's describe prints "none"
 * when no order is set.
 */
package com.belrolin.roe;

// Carries the broker's order, or the status text of the error.
public final class GetStocksBrokerOrderResponseMessage extends com.neeve.sma.MessageView {

    private StocksBrokerOrderFields _order;
    private String _status;

    public static GetStocksBrokerOrderResponseMessage create() { return new GetStocksBrokerOrderResponseMessage(); }

    public StocksBrokerOrderFields getOrder() { return _order; }
    public void setOrder(StocksBrokerOrderFields value) { _order = value; }
    public String getStatus() { return _status; }
    public void setStatus(String value) { _status = value; }
}
