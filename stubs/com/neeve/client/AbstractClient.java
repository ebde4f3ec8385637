// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.client;

import com.neeve.sma.MessageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// A service client: each request makes its round trip through the subclass.
public abstract class AbstractClient {

    private static final int RESPONSE_TIMEOUT_SECONDS = 10;

    private final String _serviceName;
    private final String _name;
    private final String _instanceId;
    private final Map<Long, MessageView> _responses = new ConcurrentHashMap<>();

    protected AbstractClient(String serviceName, String name, String instanceId) {
        _serviceName = serviceName;
        _name = name;
        _instanceId = instanceId;
    }

    public String getServiceName() { return _serviceName; }

    public String getName() { return _name; }

    public String getInstanceId() { return _instanceId; }

    public int getResponseTimeout() { return RESPONSE_TIMEOUT_SECONDS; }

    protected abstract MessageView doRequestResponse(MessageView request) throws Exception;

    // Makes the round trip and returns the request's id; an async request's reply is not kept.
    protected long sendRequest(MessageView request, boolean async) {
        MessageView response;
        try {
            response = doRequestResponse(request);
        } catch (Exception e) {
            throw new RuntimeException(request.getClass().getSimpleName() + " failed: " + e.getMessage(), e);
        }
        if (!async) _responses.put(request.getRequestId(), response);
        return request.getRequestId();
    }

    protected MessageView waitForResponse(long requestId, int timeout) { return _responses.remove(requestId); }
}
