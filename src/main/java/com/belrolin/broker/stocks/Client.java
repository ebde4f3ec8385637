package com.belrolin.broker.stocks;

import com.neeve.aep.AepEventDispatcher;
import com.neeve.config.Config;
import com.neeve.event.Event;
import com.neeve.event.IEventHandler;
import com.neeve.lang.XString;
import com.neeve.sma.MessageBusBinding;
import com.neeve.sma.MessageBusBindingFactory;
import com.neeve.sma.MessageBusDescriptor;
import com.neeve.sma.MessageChannel;
import com.neeve.sma.MessageChannelDescriptor;
import com.neeve.sma.MessageView;
import com.neeve.sma.SmaException;
import com.neeve.sma.event.MessageEvent;
import com.neeve.trace.Tracer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stream client that sends requests on one best-effort channel. Replies are matched to a single
 * outstanding request, and all other messages go to application handlers.
 */
public class Client extends AbstractClient {

//////////////////////////////////////////////////////////////////////////////
// initialization

    static{
        // Initialize the configuration environment if not already done.
        if (Config.getState() !=Config.State.INITIALIZED){
            Config.initializeEnvironment();
        }
    }

//////////////////////////////////////////////////////////////////////////////
// inner types

    private enum State {
        Initialized,
        Started,
        Reconnecting,
        Stopped
    }


    /**
     * Holds the one outstanding request id and its response, guarded by synchronizing on the
     * instance. An sno of 0 means nothing is awaited.
     */
    private final class RequestTable {

        private long _sno;
        private MessageView _response;

        final void sno(long value) {
            // Setting a new id releases any response still held, such as a late reply stored after
            // a timeout.
            if(_response != null){
                _response.dispose();
                _response = null;
            }

            _sno = value;
        }

        final long sno() {
            return _sno;
        }

        final void response(MessageView value) {
            _response = value;

            // Acquires the view so it stays valid after the event handler returns. Passing null
            // only clears the slot, without dispose.
            if(value != null){
                _response.acquire();
            }
        }

        final MessageView response() {
            return _response;
        }
    }

    private final class EventHandler implements IEventHandler {

        @Override
        public final void onEvent(Event event) {
            // Only event type 105 is handled. Any other event is ignored.
            switch (event.getType()) {

                // If we have received a message, dispatch it.
                case 105:
                    MessageEvent messageEvent = (MessageEvent)event;
                    MessageView message = messageEvent.getMessageView();

                    if(_tracer.debug) {
                        _tracer.log("<--" + message.getClass().getSimpleName(), Tracer.Level.DEBUG);
                    }

                    long requestId = message.getRequestId();
                    // Ids from doRequestResponse start at 1, so a request id of 0 or less marks an
                    // unsolicited message.
                    if(requestId > 0) {
                        if (_tracer.debug) {
                            _tracer.log("Message is a response message. Correlating with request...", Tracer.Level.DEBUG);
                        }
                        synchronized (_requestTable) {
                            // Only the id currently awaited is accepted. Duplicates, and replies
                            // to an earlier timed-out request, are logged as orphans.
                            if (requestId == _requestTable.sno()) {
                                if (_tracer.debug) {
                                    _tracer.log("Response message matches request. Unblocking requestor...", Tracer.Level.DEBUG);
                                }
                                // If the message is a response message, notify the requestor
                                _requestTable.sno(0);
                                // The id was cleared first, so a second copy of this reply no
                                // longer matches.
                                _requestTable.response(message);
                                _requestTable.notifyAll();
                            } else {
                                _tracer.log("Response message is an orphan (view=" + message.getClass().getSimpleName() + ", rid=" + requestId + ")", Tracer.Level.WARNING);
                            }
                        }
                    } else {
                        if (_tracer.debug) {
                            _tracer.log("Not a response message. Dispatching to registered handler (if one)", Tracer.Level.DEBUG);
                        }
                        _eventDispatcher.dispatchToEventHandlers(message);
                    }
                    break;

            }
        }
    }

//////////////////////////////////////////////////////////////////////////////
// state

    // The stream channel's name and id
    private static final String STREAM_CHANNEL_NAME = "default";
    private static final short STREAM_CHANNEL_ID = 32766;

    // The service and client names and identifiers.
    private String _serviceName;
    private String _clientName;
    private String _clientInstanceId;
    private XString _clientId;

    // The client config value prefix used to scope all config
    // parameters that "belong" to the client.
    private String _clientConfigParamPrefix;

    // The client instance config value prefix used to scope all instance config
    // parameters that "belong" to the client. This may override on a
    // per-instance basis values specified via _clientConfigParamPrefix
    private String _clientInstanceConfigParamPrefix;

    // The stream's connection descriptor
    private String _connectionDescriptor;

    // The globally unique name of this client instance
    private String _globallyUniqueClientName;

    private RequestTable _requestTable;
    private long _sno;

    // The stream client's state
    private State _state;

    // Trace log
    private Tracer _tracer;

    // The event dispatcher to manage dispatching messages to the
    // appropriate event handler for the message type.
    private AepEventDispatcher _eventDispatcher;

    // The message bus descriptor used to configure the message channel
    private MessageBusDescriptor _busDescriptor;

    // The event handler we pass into the message bus container
    // and use for dispatching messages.
    private EventHandler _eventHandler;

    // The message bus binding
    private MessageBusBinding _binding;

    // The stream message channel.
    private MessageChannel _channel;

//////////////////////////////////////////////////////////////////////////////
// ctor

    public Client(String name, String instanceId) {
        super("belrolin-broker-stocks", name, instanceId);
        _state = State.Initialized;
    }

//////////////////////////////////////////////////////////////////////////////
// helpers

    // Gets a single config value as configured for the current instance
    // or for all client instances. Instance values have precedence.
    private final String getConfigValue(String name, String defVal){
       // The instance key wins over the client key. For example, with service
       // "belrolin-broker-stocks", name "c" and instance "1",
       // "belrolin-broker-stocks.stream.c.1.connectionDescriptor" is tried before
       // "belrolin-broker-stocks.stream.c.connectionDescriptor".
       return Config.getValue(_clientInstanceConfigParamPrefix + "." + name
           , Config.getValue(_clientConfigParamPrefix + "." + name, defVal));
    }

    // Creates a message bus descriptor to configure the message channel.
    // Throws an exception if the message bus connection descriptor
    // has not been configured.
    private final MessageBusDescriptor createMessageBusDescriptor() throws Exception{

        MessageBusDescriptor busDescriptor = MessageBusDescriptor.create(_globallyUniqueClientName);

        //
        // Create streamChannelDescriptor with additional parameters
        //
        MessageChannelDescriptor streamChannelDescriptor = MessageChannelDescriptor.create(STREAM_CHANNEL_NAME, busDescriptor);
        streamChannelDescriptor.setChannelId(STREAM_CHANNEL_ID);
        streamChannelDescriptor.setChannelQos(MessageChannel.Qos.BestEffort);

        busDescriptor.addChannel(streamChannelDescriptor);

        //
        // Configure underlying provider configuration
        //
        busDescriptor.setProviderConfig(_connectionDescriptor);
        // Use the message metadata v3 format
        busDescriptor.setProviderConfigProperty("sma_metadata_version", "3");
        // Checked after the connection descriptor is applied, so a null or incomplete descriptor
        // fails here, before any binding is created.
        if (null == busDescriptor.getProviderConfig().get("Provider")) {
            throw new IllegalStateException("message bus connection descriptor has not been configured");
        }
        // Allow multiple threads to send messages concurrently.
        busDescriptor.setProviderConfigProperty("enable_concurrent_sends", "true");

        return busDescriptor;
    }


    // Opens a binding for messages
    // Will throw an exception if an issue is encountered opening
    // the binding.
    private final void openMessagingConnection() throws Exception{

        if(_tracer.debug) _tracer.log("Opening stream connection...", Tracer.Level.DEBUG);

        //
        // Create the binding on the bus
        //
        _binding = MessageBusBindingFactory.getInstance().createBinding(_globallyUniqueClientName, _busDescriptor, _eventHandler);

        //
        // Join the stream channel
        //
        _channel = _binding.getMessageChannel(STREAM_CHANNEL_NAME);
        _channel.join(0);

        //
        // Start the binding
        //
        _binding.start();

        if(_tracer.debug) _tracer.log("Successfully opened stream connection.", Tracer.Level.DEBUG);

    }

    // Perform a request-response round trip
    protected final synchronized MessageView doRequestResponse(MessageView request) throws Exception {

        MessageView response;

        // The method is synchronized, so only one request runs at a time, which the single-slot
        // RequestTable relies on. Ids start at 1 because _sno starts at 0.
        long sno = ++_sno;
        request.setRequestId(sno);
        request.setRequestorIdAsRaw(_clientId);

        synchronized (_requestTable) {

            // The id is registered and the message sent while holding the table lock. The reply
            // handler blocks until wait releases the lock, so a fast reply cannot be lost before
            // the wait begins.
            _requestTable.sno(sno);

            if(_tracer.debug) _tracer.log("-->" + request.getClass().getSimpleName() + " [rid=" + sno + "]", Tracer.Level.DEBUG);

            _channel.sendMessage(request, 0x18);

            // Wait for the response to come in
            try {
                if(_tracer.debug) _tracer.log("Waiting for response...", Tracer.Level.DEBUG);

                // The timeout is in seconds, so 5 becomes 5000 ms. A value of 0 waits with no
                // limit.
                _requestTable.wait(getResponseTimeout()*1000);
            }
            catch (InterruptedException e) {

                if(_tracer.debug) _tracer.log("Interrupted", Tracer.Level.DEBUG);

                throw new Exception("interrupted");
            }

            // A null response means no matching reply arrived in time. On timeout the id stays
            // registered, so a late reply is still stored and is released by the next request's
            // sno call.
            response = _requestTable.response();
            if(response == null) {
                if(_tracer.debug) _tracer.log("Timed out", Tracer.Level.DEBUG);

                throw new Exception("timed out");
            }

            if(_tracer.debug) _tracer.log("Received response", Tracer.Level.DEBUG);

            // Clears the slot without dispose, because the acquired view passes to the caller.
            _requestTable.response(null);
        }

        return response;
    }

    // Closes the binding
    // Errors on close are logged as warnings.
    private final void closeMessagingConnection() {
        try {
            _binding.close(0);
        } catch (SmaException e) {
            String error = e.getMessage() == null ? e.toString() : e.getMessage();
            _tracer.log("Failed to close stream connection [" + error + "]", Tracer.Level.WARNING);
        }
    }

//////////////////////////////////////////////////////////////////////////////
// stream api

    // Opens the stream. Will throw an exception if an issue is encountered
    // opening the stream.
	public final synchronized void openStream(
	        Set<Object> eventHandlersContainers) throws Exception {

		// Only an Initialized client may open. A closed client is Stopped and cannot be reopened.
		switch(_state) {

		default: throw new IllegalStateException("stream already open");
		case Initialized: break;
		}

	    //
	    // Initialize layout
	    //
	    _serviceName = getServiceName();
	    _clientName = getName();
	    _clientInstanceId = getInstanceId();
	    // With name "c" and instance "1", this id is "c-1". It is stamped on every request as the
	    // requestor id.
	    _clientId = XString.create(_clientName + "-" + _clientInstanceId);
        _clientConfigParamPrefix = _serviceName + ".stream." + _clientName;
        _clientInstanceConfigParamPrefix = _clientConfigParamPrefix + "."
                + _clientInstanceId;
        // With name "c" and instance "1", this is "belrolin-broker-stocks.client.c.1". It names
        // both the bus descriptor and the binding.
        _globallyUniqueClientName = _serviceName + ".client."
                + _clientName + "." + _clientInstanceId;
        _connectionDescriptor = getConfigValue("connectionDescriptor", null);

        _requestTable = new RequestTable();

        _tracer = Tracer.get(_clientConfigParamPrefix);

        // The AepEventDispatcher class provides a simple way to manage dispatching
        // to application defined event handlers.
        _eventHandler = new EventHandler();
        // Messages that are not replies are dispatched to handlers found in these containers.
        _eventDispatcher = AepEventDispatcher.create(eventHandlersContainers, _eventHandler, null);

        _busDescriptor = createMessageBusDescriptor();

        StringBuilder sb = new StringBuilder();
        sb.append(_clientConfigParamPrefix).append(" Configuration {").append("\n");
        sb.append("...clientName=").append(_clientName).append("\n");
        sb.append("...serviceName=").append(_serviceName).append("\n");
        sb.append("...connectionDescriptor=").append(_connectionDescriptor).append("\n");
        sb.append("}");
        _tracer.log(sb.toString(), Tracer.Level.CONFIG);

	    //
	    // Open stream connection
	    //
        openMessagingConnection();

        // If any earlier step throws, the state stays Initialized.
        _state = State.Started;
    }


    public final synchronized void openStream(Object eventHandlersContainer) throws Exception {
        // Wraps the single container in a one-element set.
        openStream(new HashSet<>(Arrays.asList(eventHandlersContainer)));
    }


    // Closes the stream.
    // Errors closing the connection are logged, not thrown.
    public final synchronized void closeStream(){
        switch(_state) {
        default: throw new IllegalStateException("invalid state '" + _state + "'");
        // An Initialized client has no binding to close.
        case Initialized:
        case Stopped: break;
        case Started:
        case Reconnecting:
            try {
                closeMessagingConnection();
            } finally {
                // Stopped is set even if closing throws an unchecked exception.
                _state = State.Stopped;
            }
            break;
        }
	}


    @Override
    protected void finalize() throws Throwable {
        closeStream();
        super.finalize();
    }
}
