/*
 * Reply to a ping; it carries no fields.
 */
package com.belrolin.roe;

public final class PingResponseMessage extends com.neeve.sma.MessageView {

    public static PingResponseMessage create() { return new PingResponseMessage(); }
}
