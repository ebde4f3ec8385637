// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

import com.neeve.lang.XString;

// The base of every message: the request-reply ids it carries, and a reference count.
public abstract class MessageView {

    private long _requestId;
    private XString _requestorId;
    private int _references = 1;

    public long getRequestId() { return _requestId; }

    public void setRequestId(long requestId) { _requestId = requestId; }

    public XString getRequestorId() { return _requestorId; }

    public void setRequestorId(XString requestorId) { _requestorId = requestorId; }

    public void setRequestorIdAsRaw(XString requestorId) { _requestorId = requestorId; }

    // The message's metadata is held by the message itself.
    public MessageView getMetadata() { return this; }

    public synchronized void acquire() { _references++; }

    public synchronized void dispose() { _references--; }
}
