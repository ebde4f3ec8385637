/*
 * Request to place one order: the account and broker, the instrument and symbol, side, quantity,
 * type, time in force and prices. Quantity and prices travel as strings, such as "2" and "150.00",
 * and nothing here parses or checks them. Every field starts null until its setter runs.
 */
package com.belrolin.roe;

public final class PlaceStocksBrokerOrderRequestMessage extends com.neeve.sma.MessageView {

    private String _accountNumber;
    /**
     * Never set by the example, so it stays null there.
     */
    private String _clOrderId;
    private StocksBroker _broker;
    private StocksBrokerOrderSide _side;
    private String _orderQty;
    private StocksBrokerOrderType _orderType;
    private StocksBrokerOrderTif _orderTif;
    /**
     * The example sets "150.00" for its LIMIT order and leaves this null for its MARKET order.
     */
    private String _orderLimitPrice;
    /**
     * Not set by the example; it stays null unless a caller sets it.
     */
    private String _stopPrice;
    private String _symbol;
    private StocksBrokerInstrument _instrument;

    public static PlaceStocksBrokerOrderRequestMessage create() { return new PlaceStocksBrokerOrderRequestMessage(); }

    public String getAccountNumber() { return _accountNumber; }
    public void setAccountNumber(String value) { _accountNumber = value; }
    public String getClOrderId() { return _clOrderId; }
    public void setClOrderId(String value) { _clOrderId = value; }
    public StocksBroker getBroker() { return _broker; }
    public void setBroker(StocksBroker value) { _broker = value; }
    public StocksBrokerOrderSide getSide() { return _side; }
    public void setSide(StocksBrokerOrderSide value) { _side = value; }
    public String getOrderQty() { return _orderQty; }
    public void setOrderQty(String value) { _orderQty = value; }
    public StocksBrokerOrderType getOrderType() { return _orderType; }
    public void setOrderType(StocksBrokerOrderType value) { _orderType = value; }
    public StocksBrokerOrderTif getOrderTif() { return _orderTif; }
    public void setOrderTif(StocksBrokerOrderTif value) { _orderTif = value; }
    public String getOrderLimitPrice() { return _orderLimitPrice; }
    public void setOrderLimitPrice(String value) { _orderLimitPrice = value; }
    public String getStopPrice() { return _stopPrice; }
    public void setStopPrice(String value) { _stopPrice = value; }
    public String getSymbol() { return _symbol; }
    public void setSymbol(String value) { _symbol = value; }
    public StocksBrokerInstrument getInstrument() { return _instrument; }
    public void setInstrument(StocksBrokerInstrument value) { _instrument = value; }
}
