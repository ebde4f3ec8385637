// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class MessageBusDescriptor {

    private final Map<String, MessageChannelDescriptor> _channels = new LinkedHashMap<>();
    private final Properties _providerConfig = new Properties();

    private MessageBusDescriptor() {}

    public static MessageBusDescriptor create(String name) { return new MessageBusDescriptor(); }

    public void addChannel(MessageChannelDescriptor channel) { _channels.put(channel.getName(), channel); }

    public Map<String, MessageChannelDescriptor> getChannels() { return _channels; }

    // Parses "scheme://address&key=value&..." into "Provider" = scheme, and each key.
    public void setProviderConfig(String descriptor) {
        _providerConfig.clear();
        if (descriptor == null) return;
        int schemeEnd = descriptor.indexOf("://");
        if (schemeEnd < 0) return;
        _providerConfig.setProperty("Provider", descriptor.substring(0, schemeEnd));
        String[] parts = descriptor.substring(schemeEnd + 3).split("&");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) _providerConfig.setProperty(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
    }

    public void setProviderConfigProperty(String name, String value) { _providerConfig.setProperty(name, value); }

    public Properties getProviderConfig() { return _providerConfig; }
}
