/*
 * Holds one fill of a broker order as four strings: its id, time, quantity and price, set one at a
 * time after create(). Numbers keep their text form, such as "190.00".
 */
package com.belrolin.roe;

public final class StocksBrokerOrderFill {

    private String _fillId;
    private String _time;
    private String _quantity;
    private String _price;

    public static StocksBrokerOrderFill create() { return new StocksBrokerOrderFill(); }

    public String getFillId() { return _fillId; }
    public void setFillId(String value) { _fillId = value; }
    public String getTime() { return _time; }
    public void setTime(String value) { _time = value; }
    public String getQuantity() { return _quantity; }
    public void setQuantity(String value) { _quantity = value; }
    public String getPrice() { return _price; }
    public void setPrice(String value) { _price = value; }
}
