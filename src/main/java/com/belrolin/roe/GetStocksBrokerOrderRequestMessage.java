/*
 * Request to look up one order by account number and order id. create() returns a message whose
 * fields stay null until set.
 */
package com.belrolin.roe;

public final class GetStocksBrokerOrderRequestMessage extends com.neeve.sma.MessageView {

    private String _accountNumber;
    private String _orderId;

    public static GetStocksBrokerOrderRequestMessage create() { return new GetStocksBrokerOrderRequestMessage(); }

    public String getAccountNumber() { return _accountNumber; }
    public void setAccountNumber(String value) { _accountNumber = value; }
    public String getOrderId() { return _orderId; }
    public void setOrderId(String value) { _orderId = value; }
}
