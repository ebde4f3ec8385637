/*
 * Carries a broker and a list of positions. The Serializer sets only the broker, and positions are
 * appended with addPositions on the message.
 */
package com.belrolin.roe;

import java.util.ArrayList;
import java.util.List;

// The positions of an account on the broker's stream.
public final class StocksBrokerPositionUpdateMessage extends com.neeve.sma.MessageView {

    private StocksBroker _broker;
    /**
     * Created with the message, so getPositions never returns null. The example's handler loops
     * over it and prints nothing when it is empty.
     */
    private final List<StocksBrokerPositionFields> _positions = new ArrayList<>();

    public static StocksBrokerPositionUpdateMessage create() { return new StocksBrokerPositionUpdateMessage(); }

    public StocksBroker getBroker() { return _broker; }

    public List<StocksBrokerPositionFields> getPositions() { return _positions; }

    public void addPositions(StocksBrokerPositionFields position) { _positions.add(position); }

    public Serializer serializer() { return new Serializer(); }

    public final class Serializer {
        public Serializer broker(StocksBroker value) { _broker = value; return this; }
        public StocksBrokerPositionUpdateMessage done() { return StocksBrokerPositionUpdateMessage.this; }
    }
}
