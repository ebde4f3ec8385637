// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma.event;

import com.neeve.event.Event;
import com.neeve.sma.MessageView;

// A message received on a bus binding.
public final class MessageEvent extends Event {

    public static final int TYPE = 105;

    private final MessageView _view;

    public MessageEvent(MessageView view) { _view = view; }

    @Override
    public int getType() { return TYPE; }

    public MessageView getMessageView() { return _view; }
}
