package com.belrolin.roe;

// The factory of the roe messages; they travel the bus as objects, so it creates none itself.
public final class MessageFactory implements com.neeve.sma.MessageViewFactory {
}
