/*
 * Wraps one StocksBrokerOrderFields that is created with the message, so getOrder never returns
 * null. The Serializer writes each field straight into that order through its setters and returns
 * itself for chaining. Fills are not on the Serializer; they are added with addFills on the
 * message.
 */
package com.belrolin.roe;

// A change of an order on the broker's stream.
public final class StocksBrokerOrderUpdateMessage extends com.neeve.sma.MessageView {

    /**
     * Final, so the same order object lasts for the message's life. getOrder returns it live, and
     * edits made through it show in the message.
     */
    private final StocksBrokerOrderFields _order = StocksBrokerOrderFields.create();

    public static StocksBrokerOrderUpdateMessage create() { return new StocksBrokerOrderUpdateMessage(); }

    public StocksBrokerOrderFields getOrder() { return _order; }

    /**
     * Delegates to the order's fill list, appending without any check.
     */
    public void addFills(StocksBrokerOrderFill fill) { _order.addFills(fill); }

    /**
     * Each call returns a new Serializer, yet every one is bound to this message. Chains started
     * separately therefore write into the same order.
     */
    public Serializer serializer() { return new Serializer(); }

    // Writes the order's fields into the message.
    public final class Serializer {
        public Serializer broker(StocksBroker value) { _order.setBroker(value); return this; }
        public Serializer orderId(String value) { _order.setOrderId(value); return this; }
        public Serializer clOrderId(String value) { _order.setClOrderId(value); return this; }
        public Serializer accountNumber(String value) { _order.setAccountNumber(value); return this; }
        public Serializer symbol(String value) { _order.setSymbol(value); return this; }
        public Serializer side(StocksBrokerOrderSide value) { _order.setSide(value); return this; }
        public Serializer orderType(StocksBrokerOrderType value) { _order.setOrderType(value); return this; }
        public Serializer orderTif(StocksBrokerOrderTif value) { _order.setOrderTif(value); return this; }
        public Serializer orderQty(String value) { _order.setOrderQty(value); return this; }
        public Serializer orderLimitPrice(String value) { _order.setOrderLimitPrice(value); return this; }
        public Serializer stopPrice(String value) { _order.setStopPrice(value); return this; }
        public Serializer normalizedStatus(StocksBrokerOrderStatus value) { _order.setNormalizedStatus(value); return this; }
        public Serializer brokerStatus(String value) { _order.setBrokerStatus(value); return this; }
        public Serializer instrument(StocksBrokerInstrument value) { _order.setInstrument(value); return this; }
        public Serializer entryTime(String value) { _order.setEntryTime(value); return this; }
        public Serializer lastExecTime(String value) { _order.setLastExecTime(value); return this; }
        /**
         * Ends a chain by returning the enclosing message; for example,
         * m.serializer().orderId("1").done() returns m.
         */
        public StocksBrokerOrderUpdateMessage done() { return StocksBrokerOrderUpdateMessage.this; }
    }
}
