// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

public final class MessageChannelDescriptor {

    private final String _name;
    private short _channelId;
    private MessageChannel.Qos _qos;

    private MessageChannelDescriptor(String name) { _name = name; }

    public static MessageChannelDescriptor create(String name, MessageBusDescriptor bus) { return new MessageChannelDescriptor(name); }

    public String getName() { return _name; }

    public void setChannelId(short channelId) { _channelId = channelId; }

    public void setChannelQos(MessageChannel.Qos qos) { _qos = qos; }
}
