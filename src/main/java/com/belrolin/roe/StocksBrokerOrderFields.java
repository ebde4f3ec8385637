/*
 * Plain holder for one order, used by the place and get responses, the list response and the order
 * update message. Each scalar field starts null and is set separately. Fills sit in a list that
 * only grows.
 */
package com.belrolin.roe;

import java.util.ArrayList;
import java.util.List;

// An order as the broker holds it.
public final class StocksBrokerOrderFields {

    private StocksBroker _broker;
    private String _orderId;
    private String _clOrderId;
    private String _accountNumber;
    private String _symbol;
    private StocksBrokerOrderSide _side;
    private StocksBrokerOrderType _orderType;
    private StocksBrokerOrderTif _orderTif;
    /**
     * Quantity and prices are kept as given text, such as "1" and "150.00". They are not parsed or
     * range-checked here.
     */
    private String _orderQty;
    private String _orderLimitPrice;
    private String _stopPrice;
    /**
     * Holds one of the five shared status values, while the broker's status below is free text.
     * Nothing here keeps the two in agreement.
     */
    private StocksBrokerOrderStatus _normalizedStatus;
    private String _brokerStatus;
    private StocksBrokerInstrument _instrument;
    /**
     * Times are plain strings, and no format is enforced here.
     */
    private String _entryTime;
    private String _lastExecTime;
    /**
     * Created with the object, so getFills never returns null. The list is empty until fills are
     * added, and the example's describe loops over it.
     */
    private final List<StocksBrokerOrderFill> _fills = new ArrayList<>();

    public static StocksBrokerOrderFields create() { return new StocksBrokerOrderFields(); }

    public StocksBroker getBroker() { return _broker; }
    public void setBroker(StocksBroker value) { _broker = value; }
    public String getOrderId() { return _orderId; }
    public void setOrderId(String value) { _orderId = value; }
    public String getClOrderId() { return _clOrderId; }
    public void setClOrderId(String value) { _clOrderId = value; }
    public String getAccountNumber() { return _accountNumber; }
    public void setAccountNumber(String value) { _accountNumber = value; }
    public String getSymbol() { return _symbol; }
    public void setSymbol(String value) { _symbol = value; }
    public StocksBrokerOrderSide getSide() { return _side; }
    public void setSide(StocksBrokerOrderSide value) { _side = value; }
    public StocksBrokerOrderType getOrderType() { return _orderType; }
    public void setOrderType(StocksBrokerOrderType value) { _orderType = value; }
    public StocksBrokerOrderTif getOrderTif() { return _orderTif; }
    public void setOrderTif(StocksBrokerOrderTif value) { _orderTif = value; }
    public String getOrderQty() { return _orderQty; }
    public void setOrderQty(String value) { _orderQty = value; }
    public String getOrderLimitPrice() { return _orderLimitPrice; }
    public void setOrderLimitPrice(String value) { _orderLimitPrice = value; }
    public String getStopPrice() { return _stopPrice; }
    public void setStopPrice(String value) { _stopPrice = value; }
    public StocksBrokerOrderStatus getNormalizedStatus() { return _normalizedStatus; }
    public void setNormalizedStatus(StocksBrokerOrderStatus value) { _normalizedStatus = value; }
    public String getBrokerStatus() { return _brokerStatus; }
    public void setBrokerStatus(String value) { _brokerStatus = value; }
    public StocksBrokerInstrument getInstrument() { return _instrument; }
    public void setInstrument(StocksBrokerInstrument value) { _instrument = value; }
    public String getEntryTime() { return _entryTime; }
    public void setEntryTime(String value) { _entryTime = value; }
    public String getLastExecTime() { return _lastExecTime; }
    public void setLastExecTime(String value) { _lastExecTime = value; }
    /**
     * Returns the live list rather than a copy, so changes made through it change this order.
     */
    public List<StocksBrokerOrderFill> getFills() { return _fills; }
    /**
     * Appends without checking the fill id, so a fill added twice appears twice.
     */
    public void addFills(StocksBrokerOrderFill fill) { _fills.add(fill); }
}
