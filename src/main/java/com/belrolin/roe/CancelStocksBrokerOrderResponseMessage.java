package com.belrolin.roe;

// Carries the status text of the error, if any.
public final class CancelStocksBrokerOrderResponseMessage extends com.neeve.sma.MessageView {

    private String _status;

    public static CancelStocksBrokerOrderResponseMessage create() { return new CancelStocksBrokerOrderResponseMessage(); }

    public String getStatus() { return _status; }
    public void setStatus(String value) { _status = value; }
}
