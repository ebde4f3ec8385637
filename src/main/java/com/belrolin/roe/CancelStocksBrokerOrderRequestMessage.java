/*
 * Request to cancel one order, naming it by account number and order id. Both fields start null
 * until set.
 */
package com.belrolin.roe;

public final class CancelStocksBrokerOrderRequestMessage extends com.neeve.sma.MessageView {

    private String _accountNumber;
    private String _orderId;

    public static CancelStocksBrokerOrderRequestMessage create() { return new CancelStocksBrokerOrderRequestMessage(); }

    public String getAccountNumber() { return _accountNumber; }
    public void setAccountNumber(String value) { _accountNumber = value; }
    public String getOrderId() { return _orderId; }
    public void setOrderId(String value) { _orderId = value; }
}
