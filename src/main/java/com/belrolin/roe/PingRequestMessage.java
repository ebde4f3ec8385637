/*
 * Ping request with no fields, sent through the client's ping.
 */
package com.belrolin.roe;

public final class PingRequestMessage extends com.neeve.sma.MessageView {

    public static PingRequestMessage create() { return new PingRequestMessage(); }
}
