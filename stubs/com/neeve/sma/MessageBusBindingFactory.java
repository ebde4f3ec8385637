// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

import com.neeve.event.IEventHandler;

public final class MessageBusBindingFactory {

    private static final MessageBusBindingFactory INSTANCE = new MessageBusBindingFactory();

    public static MessageBusBindingFactory getInstance() { return INSTANCE; }

    // Only the "connector" provider is hosted: connector://NAME&classname=CLASS.
    public MessageBusBinding createBinding(String name, MessageBusDescriptor descriptor, IEventHandler handler) throws Exception {
        String provider = descriptor.getProviderConfig().getProperty("Provider");
        if (!"connector".equals(provider)) {
            throw new SmaException("unsupported message bus provider '" + provider + "'");
        }
        return new MessageBusBinding(descriptor, handler);
    }
}
