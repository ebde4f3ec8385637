/*
 * Request to list one account's orders in a given normalized status, such as OPEN in the example.
 * Both fields start null until set.
 */
package com.belrolin.roe;

public final class GetStocksBrokerOrdersRequestMessage extends com.neeve.sma.MessageView {

    private String _accountNumber;
    private StocksBrokerOrderStatus _orderStatus;

    public static GetStocksBrokerOrdersRequestMessage create() { return new GetStocksBrokerOrdersRequestMessage(); }

    public String getAccountNumber() { return _accountNumber; }
    public void setAccountNumber(String value) { _accountNumber = value; }
    public StocksBrokerOrderStatus getOrderStatus() { return _orderStatus; }
    public void setOrderStatus(StocksBrokerOrderStatus value) { _orderStatus = value; }
}
