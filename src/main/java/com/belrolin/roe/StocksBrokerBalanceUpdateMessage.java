/*
 * Exposes only getters. Its fields are written through the Serializer below, whose chained setters
 * each return that Serializer, and whose done() returns this same message.
 */
package com.belrolin.roe;

// The balance of an account on the broker's stream.
public final class StocksBrokerBalanceUpdateMessage extends com.neeve.sma.MessageView {

    private StocksBroker _broker;
    private String _accountNumber;
    private String _currencyCode;
    private String _cash;
    private String _buyingPower;

    public static StocksBrokerBalanceUpdateMessage create() { return new StocksBrokerBalanceUpdateMessage(); }

    public StocksBroker getBroker() { return _broker; }
    public String getAccountNumber() { return _accountNumber; }
    public String getCurrencyCode() { return _currencyCode; }
    public String getCash() { return _cash; }
    public String getBuyingPower() { return _buyingPower; }

    /**
     * Each call makes a new Serializer, but as an inner class every one writes into this message.
     * For example, msg.serializer().cash("100").done() returns msg with cash "100".
     */
    public Serializer serializer() { return new Serializer(); }

    public final class Serializer {
        public Serializer broker(StocksBroker value) { _broker = value; return this; }
        public Serializer accountNumber(String value) { _accountNumber = value; return this; }
        public Serializer currencyCode(String value) { _currencyCode = value; return this; }
        public Serializer cash(String value) { _cash = value; return this; }
        public Serializer buyingPower(String value) { _buyingPower = value; return this; }
        public StocksBrokerBalanceUpdateMessage done() { return StocksBrokerBalanceUpdateMessage.this; }
    }
}
