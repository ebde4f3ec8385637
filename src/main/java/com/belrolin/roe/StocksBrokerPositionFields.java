/*
 * Holds one position as strings: account, symbol, quantity, average and last price, and two P/L
 * figures. Every field starts null, and none is parsed or checked here.
 */
package com.belrolin.roe;

// One position of an account.
public final class StocksBrokerPositionFields {

    private String _accountNumber;
    private String _symbol;
    private String _quantity;
    private String _averagePrice;
    private String _lastPrice;
    /**
     * Both P/L figures are kept as given text. The example's handler prints neither of them.
     */
    private String _unrealizedPl;
    private String _realizedPl;

    public static StocksBrokerPositionFields create() { return new StocksBrokerPositionFields(); }

    public String getAccountNumber() { return _accountNumber; }
    public void setAccountNumber(String value) { _accountNumber = value; }
    public String getSymbol() { return _symbol; }
    public void setSymbol(String value) { _symbol = value; }
    public String getQuantity() { return _quantity; }
    public void setQuantity(String value) { _quantity = value; }
    public String getAveragePrice() { return _averagePrice; }
    public void setAveragePrice(String value) { _averagePrice = value; }
    public String getLastPrice() { return _lastPrice; }
    public void setLastPrice(String value) { _lastPrice = value; }
    public String getUnrealizedPl() { return _unrealizedPl; }
    public void setUnrealizedPl(String value) { _unrealizedPl = value; }
    public String getRealizedPl() { return _realizedPl; }
    public void setRealizedPl(String value) { _realizedPl = value; }
}
