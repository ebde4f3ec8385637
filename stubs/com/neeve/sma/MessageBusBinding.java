// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

import com.neeve.event.IEventHandler;
import com.neeve.sma.event.MessageEvent;
import com.neeve.sma.spi.connector.Connector;
import com.neeve.util.UtlThrowable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Hosts the connector named by the descriptor's classname in-process: open() on creation,
// run() on its own thread at start(), sent messages to processOutbound() on the outbound
// thread, and the connector's inbound messages to the event handler.
public final class MessageBusBinding {

    private final Connector _connector;
    private final IEventHandler _handler;
    private final Map<String, MessageChannel> _channels = new HashMap<>();
    private final ExecutorService _outbound = Executors.newSingleThreadExecutor(daemon("outbound"));

    MessageBusBinding(MessageBusDescriptor descriptor, IEventHandler handler) throws Exception {
        _handler = handler;
        for (String channel : descriptor.getChannels().keySet()) {
            _channels.put(channel, new MessageChannel(this));
        }
        String className = descriptor.getProviderConfig().getProperty("classname");
        _connector = (Connector)Class.forName(className).getDeclaredConstructor().newInstance();
        _connector.open(descriptor.getProviderConfig());
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, "connector-" + name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public MessageChannel getMessageChannel(String name) { return _channels.get(name); }

    public void start() {
        Connector.BindingCallback callback = (view, a, b, c, d, e, attachment) -> _handler.onEvent(new MessageEvent(view));
        daemon("run").newThread(() -> {
            try {
                _connector.run(callback);
            } catch (Exception e) {
                System.err.println(UtlThrowable.prepareStackTrace(e));
            }
        }).start();
    }

    void send(MessageView view) {
        _outbound.execute(() -> {
            try {
                _connector.processOutbound(view, () -> {}, 0);
            } catch (Exception e) {
                System.err.println(UtlThrowable.prepareStackTrace(e));
            }
        });
    }

    public void close(int flags) throws SmaException {
        _outbound.shutdown();
        try {
            _connector.close();
        } catch (Exception e) {
            throw new SmaException("connector failed to close: " + e);
        }
    }
}
