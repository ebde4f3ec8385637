/*
 * Provides typed request-response calls for five stock-broker operations on top of a messaging
 * client superclass. Each operation comes in three forms: a blocking call with an explicit
 * timeout, a blocking call that uses the superclass default from getResponseTimeout(), and an
 * async call that only sends. Blocking forms pass the result of sendRequest(request, false)
 * straight into waitForResponse and cast what comes back to the operation's response type. Async
 * forms return the result of sendRequest(request, true) to the caller. Both constructors register
 * a MessageFactory with the shared MessageViewFactoryRegistry once the superclass has been set up.
 */
package com.belrolin.broker.stocks;

import com.belrolin.roe.CancelStocksBrokerOrderRequestMessage;
import com.belrolin.roe.CancelStocksBrokerOrderResponseMessage;
import com.belrolin.roe.GetStocksBrokerOrderRequestMessage;
import com.belrolin.roe.GetStocksBrokerOrderResponseMessage;
import com.belrolin.roe.GetStocksBrokerOrdersRequestMessage;
import com.belrolin.roe.GetStocksBrokerOrdersResponseMessage;
import com.belrolin.roe.MessageFactory;
import com.belrolin.roe.PingRequestMessage;
import com.belrolin.roe.PingResponseMessage;
import com.belrolin.roe.PlaceStocksBrokerOrderRequestMessage;
import com.belrolin.roe.PlaceStocksBrokerOrderResponseMessage;
import com.neeve.sma.MessageViewFactoryRegistry;

public abstract class AbstractClient extends com.neeve.client.AbstractClient {

////////////////////////////////////////////////////////////////////////////////
// ctors

    protected AbstractClient(String serviceName, String clientName,
            String clientInstanceId) {
        super(serviceName, clientName, clientInstanceId);
        // This runs after super on every construction, so each new client instance registers its
        // own new MessageFactory with the registry singleton.
        MessageViewFactoryRegistry.getInstance().registerMessageViewFactory(new MessageFactory());
    }

    protected AbstractClient(String serviceName, String clientName,
            int clientInstanceId) {
        // The int id is turned into its decimal string, so instance id 7 behaves the same as
        // passing "7" to the other constructor.
        super(serviceName, clientName, String.valueOf(clientInstanceId));
        MessageViewFactoryRegistry.getInstance().registerMessageViewFactory(new MessageFactory());
    }

////////////////////////////////////////////////////////////////////////////////
// request-response interactions

    public PingResponseMessage ping(PingRequestMessage request, int timeout) {
        // The cast throws ClassCastException if waitForResponse returns an object of another type.
        // A null result passes through as null.
        return (PingResponseMessage)waitForResponse(sendRequest(request, false), timeout);
    }

    public PingResponseMessage ping(PingRequestMessage request) {
        // This has no timeout of its own; changing what getResponseTimeout() returns changes the
        // wait for every single-argument blocking call.
        return ping(request, getResponseTimeout());
    }

    public long pingAsync(PingRequestMessage request) {
        // The true flag is the only difference from the blocking send. This method returns
        // sendRequest's long at once and does not wait for any response.
        return sendRequest(request, true);
    }

    public PlaceStocksBrokerOrderResponseMessage placeStocksBrokerOrder(PlaceStocksBrokerOrderRequestMessage request, int timeout) {
        return (PlaceStocksBrokerOrderResponseMessage)waitForResponse(sendRequest(request, false), timeout);
    }

    public PlaceStocksBrokerOrderResponseMessage placeStocksBrokerOrder(PlaceStocksBrokerOrderRequestMessage request) {
        return placeStocksBrokerOrder(request, getResponseTimeout());
    }

    public long placeStocksBrokerOrderAsync(PlaceStocksBrokerOrderRequestMessage request) {
        return sendRequest(request, true);
    }

    public GetStocksBrokerOrdersResponseMessage getStocksBrokerOrders(GetStocksBrokerOrdersRequestMessage request, int timeout) {
        return (GetStocksBrokerOrdersResponseMessage)waitForResponse(sendRequest(request, false), timeout);
    }

    public GetStocksBrokerOrdersResponseMessage getStocksBrokerOrders(GetStocksBrokerOrdersRequestMessage request) {
        return getStocksBrokerOrders(request, getResponseTimeout());
    }

    public long getStocksBrokerOrdersAsync(GetStocksBrokerOrdersRequestMessage request) {
        return sendRequest(request, true);
    }

    public GetStocksBrokerOrderResponseMessage getStocksBrokerOrder(GetStocksBrokerOrderRequestMessage request, int timeout) {
        return (GetStocksBrokerOrderResponseMessage)waitForResponse(sendRequest(request, false), timeout);
    }

    public GetStocksBrokerOrderResponseMessage getStocksBrokerOrder(GetStocksBrokerOrderRequestMessage request) {
        return getStocksBrokerOrder(request, getResponseTimeout());
    }

    public long getStocksBrokerOrderAsync(GetStocksBrokerOrderRequestMessage request) {
        return sendRequest(request, true);
    }

    public CancelStocksBrokerOrderResponseMessage cancelStocksBrokerOrder(CancelStocksBrokerOrderRequestMessage request, int timeout) {
        // Same pattern as ping, so the rules on the cast and the timeout above apply to all five
        // operations.
        return (CancelStocksBrokerOrderResponseMessage)waitForResponse(sendRequest(request, false), timeout);
    }

    public CancelStocksBrokerOrderResponseMessage cancelStocksBrokerOrder(CancelStocksBrokerOrderRequestMessage request) {
        return cancelStocksBrokerOrder(request, getResponseTimeout());
    }

    public long cancelStocksBrokerOrderAsync(CancelStocksBrokerOrderRequestMessage request) {
        return sendRequest(request, true);
    }

}
