// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma.spi.connector;

import com.neeve.sma.MessageView;
import com.neeve.sma.SmaPermanentException;

import java.util.Properties;

// A connector bridges a bus binding to an outside system; the binding hosts it.
public interface Connector {

    interface BindingCallback {
        void processInbound(MessageView view, int flags, int channelId, long sequence, long time, long tag, Object attachment);
    }

    interface OutboundAcknowledger {
        void acknowledge();
    }

    void open(Properties config) throws Exception, SmaPermanentException;

    void run(BindingCallback callback) throws Exception;

    void processOutbound(MessageView view, OutboundAcknowledger acknowledger, int bindingId) throws Exception;

    void close() throws Exception;
}
