// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageViewFactoryRegistry {

    private static final MessageViewFactoryRegistry INSTANCE = new MessageViewFactoryRegistry();

    private final Map<Class<?>, MessageViewFactory> _factories = new ConcurrentHashMap<>();

    public static MessageViewFactoryRegistry getInstance() { return INSTANCE; }

    public void registerMessageViewFactory(MessageViewFactory factory) {
        _factories.put(factory.getClass(), factory);
    }
}
