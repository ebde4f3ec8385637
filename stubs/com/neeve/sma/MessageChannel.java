// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

public final class MessageChannel {

    public enum Qos { BestEffort }

    private final MessageBusBinding _binding;

    MessageChannel(MessageBusBinding binding) { _binding = binding; }

    // In-process, every message of the binding reaches its peer: nothing to subscribe.
    public void join(int flags) {}

    public void sendMessage(MessageView view, int flags) { _binding.send(view); }
}
