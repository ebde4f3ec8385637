/*
 * Connects a messaging binding to a remote trading API over REST and a WebSocket stream. Outbound
 * requests (ping, place, list, get and cancel order) become HTTP calls whose JSON replies are
 * mapped into response messages and handed back through the binding callback. Meanwhile run()
 * drives a loop that loads connections and accounts, opens the stream, authenticates, subscribes,
 * and turns pushed order, position and balance events into inbound update messages. open() must
 * run before anything else, because it sets the tracer, URLs, credentials, HTTP client and JSON
 * mapper. The account and broker maps, rebuilt on each stream start, are shared by both paths to
 * translate between account numbers and the service's account IDs.
 */
package com.belrolin.broker.stocks.connector.connecttrade;

import com.belrolin.roe.CancelStocksBrokerOrderRequestMessage;
import com.belrolin.roe.CancelStocksBrokerOrderResponseMessage;
import com.belrolin.roe.GetStocksBrokerOrderRequestMessage;
import com.belrolin.roe.GetStocksBrokerOrderResponseMessage;
import com.belrolin.roe.GetStocksBrokerOrdersRequestMessage;
import com.belrolin.roe.GetStocksBrokerOrdersResponseMessage;
import com.belrolin.roe.PingRequestMessage;
import com.belrolin.roe.PingResponseMessage;
import com.belrolin.roe.PlaceStocksBrokerOrderRequestMessage;
import com.belrolin.roe.PlaceStocksBrokerOrderResponseMessage;
import com.belrolin.roe.StocksBroker;
import com.belrolin.roe.StocksBrokerBalanceUpdateMessage;
import com.belrolin.roe.StocksBrokerInstrument;
import com.belrolin.roe.StocksBrokerOrderFields;
import com.belrolin.roe.StocksBrokerOrderFill;
import com.belrolin.roe.StocksBrokerOrderSide;
import com.belrolin.roe.StocksBrokerOrderStatus;
import com.belrolin.roe.StocksBrokerOrderTif;
import com.belrolin.roe.StocksBrokerOrderType;
import com.belrolin.roe.StocksBrokerOrderUpdateMessage;
import com.belrolin.roe.StocksBrokerPositionFields;
import com.belrolin.roe.StocksBrokerPositionUpdateMessage;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.neeve.config.Config;
import com.neeve.sma.MessageView;
import com.neeve.sma.SmaPermanentException;
import com.neeve.sma.spi.connector.Connector;
import com.neeve.trace.Tracer;
import com.neeve.util.UtlThrowable;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lifecycle as used here: open() configures, run() stores the callback and stays in the stream
 * loop until the loop sees _closed, processOutbound() may be called alongside it, and close()
 * stops the stream and releases the HTTP client.
 */
public class Main
    implements
        Connector
{
    /**
     * Content type for the JSON body posted by doRestPlaceOrder.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Base URL that every REST path in the doRest methods is appended to.
     */
    private String _apiUrl;
    /**
     * WebSocket endpoint opened on each pass of the stream loop.
     */
    private String _streamUrl;
    /**
     * Client ID and secret are sent both as REST headers and inside the stream authentication
     * message.
     */
    private String _clientId;
    private String _clientSecret;
    /**
     * User ID and secret are sent only as REST headers.
     */
    private String _userId;
    private String _userSecret;
    /**
     * Set only in run(); every inbound update and every request response goes out through it.
     */
    private Connector.BindingCallback _bindingCallback;
    /**
     * Replaced on each stream start and set to null after a failed start; stopTradingStream reads
     * it under this object's monitor.
     */
    private WebSocket _webSocket;
    private OkHttpClient _httpClient;
    private ObjectMapper _objectMapper;
    private Tracer _tracer;
    /**
     * Loop exit flag for runTradingStream; it is written and read while holding this object's
     * monitor.
     */
    private boolean _closed;

    // Account number <-> account ID mappings
    private final Map<String, String> _accountNumberToAccountId = new HashMap<>();
    /**
     * Rebuilt together with the forward map by fetchConnectionsAndAccounts. The forward map serves
     * outgoing REST calls, where an unknown number throws, and this one serves incoming data,
     * where an unknown ID falls back to the raw ID.
     */
    private final Map<String, String> _accountIdToAccountNumber = new HashMap<>();

    // Broker name (uppercase) -> connection ID mapping
    private final Map<String, String> _brokerToConnectionId = new HashMap<>();

    // --- WebSocket Listeners ---

    private final class TradingListener
        implements
            WebSocket.Listener
    {
        /**
         * Holds the fragments of one text message until a fragment arrives with last set; only the
         * listener callbacks touch it.
         */
        private final StringBuilder currentMessage = new StringBuilder();

        /**
         * The JDK WebSocket delivers only as many messages as requested, so this first request(1)
         * is what starts delivery.
         */
        public void onOpen(WebSocket webSocket)
        {
            _tracer.log("<-- [Open]", Tracer.Level.INFO);
            webSocket.request(1);
        }

        /**
         * Reassembles fragmented text. For example, "{\"type\":\"po" with last=false is buffered,
         * then "ng\"}" with last=true is appended and the whole string is dispatched.
         */
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
        {
            if (_tracer.debug) {
                _tracer.log("<-- [Message] " + data + " [last=" + last + "]", Tracer.Level.DEBUG);
            }

            if (last) {
                try {
                    String message;
                    if (currentMessage.length() == 0) {
                        // Single-fragment message—avoid allocation
                        message = data.toString();
                    } else {
                        // Append final fragment
                        message = currentMessage.append(data).toString();
                    }
                    // Any failure while parsing or dispatching is caught and logged, so one bad
                    // message does not end the listener.
                    onTradingMessage(message);
                } catch (Throwable e) {
                    _tracer.log("Error processing trading message: " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
                } finally {
                    // Clearing in finally ensures a failed message leaves no fragments to be
                    // prepended to the next one.
                    currentMessage.setLength(0); // Reset buffer
                }
            } else {
                currentMessage.append(data); // Accumulate partial message
            }

            // Demand is renewed after every fragment, partial or final; without it no further data
            // would be delivered.
            webSocket.request(1);
            // A null stage tells the WebSocket that the data may be reclaimed at once.
            return null;
        }

        /**
         * notifyAll requires the outer monitor, hence the synchronized block; it wakes
         * runTradingStream from its wait so the loop can reconnect or exit.
         */
        public void onError(WebSocket webSocket, Throwable error)
        {
            _tracer.log("<-- [Error] " + error.toString() + "\n" + UtlThrowable.prepareStackTrace(error), Tracer.Level.SEVERE);
            synchronized(Main.this) {
                Main.this.notifyAll();
            }
        }

        /**
         * Closing wakes the runner the same way as an error does; the loop then restarts the
         * stream unless _closed is set.
         */
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
        {
            _tracer.log("<-- [Close] {" + statusCode + ", " + reason + "}", Tracer.Level.INFO);
            synchronized(Main.this) {
                Main.this.notifyAll();
            }
            return null;
        }
    }

    // --- Account and connection discovery ---

    private final void fetchConnectionsAndAccounts() throws Exception
    {
        // Runs under the runner's monitor, so resolveAccountId and resolveAccountNumber block
        // until it finishes.
        _tracer.log("Fetching connections and accounts...", Tracer.Level.INFO);
        // All three maps are cleared first, so entries from an earlier fetch never survive. If the
        // request below fails, they stay empty and every account number is unknown until a later
        // fetch succeeds.
        _accountNumberToAccountId.clear();
        _accountIdToAccountNumber.clear();
        _brokerToConnectionId.clear();

        // Every REST call carries the same four credential headers.
        Request request = new Request.Builder()
            .url(_apiUrl + "/connections")
            .addHeader("client-id", _clientId)
            .addHeader("client-secret", _clientSecret)
            .addHeader("user-id", _userId)
            .addHeader("user-secret", _userSecret)
            .addHeader("Accept", "application/json")
            .build();

        // try-with-resources closes the response body. A non-2xx status throws, which the runner
        // catches before backing off for five seconds.
        try (Response response = _httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to fetch connections: HTTP " + response.code());
            }

            // Expects a top-level array; any other shape leaves the maps empty without an error.
            JsonNode connections = _objectMapper.readTree(response.body().string());
            if (connections.isArray()) {
                for (JsonNode connection : connections) {
                    String connectionId = connection.get("connection_id").asText();
                    String broker = connection.get("broker").asText();
                    // Keys are uppercased so parseBroker can map them and the connection-ID scans
                    // can use them. Two connections reporting the same broker keep only the later
                    // connection ID.
                    _brokerToConnectionId.put(broker.toUpperCase(), connectionId);
                    _tracer.log("Connection: broker=" + broker + ", connectionId=" + connectionId, Tracer.Level.INFO);

                    JsonNode accounts = connection.get("accounts");
                    // A connection without an accounts array adds only its broker entry.
                    if (accounts != null && accounts.isArray()) {
                        for (JsonNode account : accounts) {
                            String accountId = account.get("account_id").asText();
                            String accountNumber = account.get("account_number").asText();
                            // A repeated account number overwrites the earlier ID in the forward
                            // map, while both IDs remain in the reverse map.
                            _accountNumberToAccountId.put(accountNumber, accountId);
                            _accountIdToAccountNumber.put(accountId, accountNumber);
                            _tracer.log("  Account: number=" + accountNumber + ", id=" + accountId, Tracer.Level.INFO);
                        }
                    }
                }
            }
        }

        _tracer.log("Fetched " + _accountNumberToAccountId.size() + " accounts, " +
            _brokerToConnectionId.size() + " connections.", Tracer.Level.INFO);
    }

    /**
     * Synchronized on this object, which the runner holds during fetch and stream startup, so a
     * lookup waits for a refresh in progress. An unknown number throws IllegalArgumentException
     * before any HTTP request is made.
     */
    private final synchronized String resolveAccountId(String accountNumber)
    {
        String accountId = _accountNumberToAccountId.get(accountNumber);
        if (accountId == null) {
            throw new IllegalArgumentException("unknown account number '" + accountNumber + "'");
        }
        return accountId;
    }

    /**
     * Falls back to the account ID itself when no number is known. For example, "acc-9" with no
     * mapping yields "acc-9".
     */
    private final synchronized String resolveAccountNumber(String accountId)
    {
        String accountNumber = _accountIdToAccountNumber.get(accountId);
        return accountNumber != null ? accountNumber : accountId;
    }

    // --- WebSocket message handling ---

    private final void onTradingMessage(String message) throws Exception
    {
        // Malformed JSON throws here and is logged by onText.
        JsonNode root = _objectMapper.readTree(message);
        String type = root.has("type") ? root.get("type").asText() : null;

        // Messages with no type field are ignored without logging.
        if (type == null) return;

        switch (type) {
            case "welcome":
                _tracer.log("<-- [Welcome] " + message, Tracer.Level.INFO);
                break;

            case "auth_success":
                _tracer.log("<-- [AuthSuccess]", Tracer.Level.INFO);
                // Subscribe to all channels
                _webSocket.sendText("{\"action\":\"subscribe\",\"topics\":[\"orders\",\"positions\",\"balances\"]}", true);
                _webSocket.request(1);
                break;

            case "auth_error":
                // An authentication failure is only logged; the socket stays open and the runner
                // keeps waiting.
                _tracer.log("<-- [AuthError] " + message, Tracer.Level.SEVERE);
                break;

            case "subscribed":
                _tracer.log("<-- [Subscribed] " + message, Tracer.Level.INFO);
                break;

            case "pong":
                if (_tracer.debug) {
                    _tracer.log("<-- [Pong]", Tracer.Level.DEBUG);
                }
                break;

            case "orders":
                // A missing data field passes null, and each handler returns early on null.
                onOrderUpdate(root.get("data"));
                break;

            case "positions":
                onPositionUpdate(root.get("data"));
                break;

            case "balances":
                onBalanceUpdate(root.get("data"));
                break;

            default:
                if (_tracer.debug) {
                    _tracer.log("<-- [Unknown type: " + type + "] " + message, Tracer.Level.DEBUG);
                }
                break;
        }
    }

    // --- Map ConnectTrade broker name (uppercase) to StocksBroker enum ---
    private final StocksBroker parseBroker(String brokerStr)
    {
        // Matching ignores case, so "alpaca" and "ALPACA" both map. Null or an unlisted name
        // returns null, and callers then leave the broker unset.
        if (brokerStr == null) return null;
        switch (brokerStr.toUpperCase()) {
            case "ALPACA": return StocksBroker.ALPACA;
            case "LIGHTSPEED": return StocksBroker.LIGHTSPEED;
            case "TASTYTRADE": return StocksBroker.TASTYTRADE;
            case "TRADESTATION": return StocksBroker.TRADESTATION;
            case "TRADEZERO": return StocksBroker.TRADEZERO;
            case "WEBULL": return StocksBroker.WEBULL;
            default: return null;
        }
    }

    // --- Event handlers ---

    private final void onOrderUpdate(JsonNode data)
    {
        // Fields are optional: each is copied only when present, so the message carries whatever
        // subset the event supplied.
        if (data == null) return;
        if (_tracer.debug) {
            _tracer.log("<-- [OrderUpdate] " + data.toString(), Tracer.Level.DEBUG);
        }

        StocksBrokerOrderUpdateMessage message = StocksBrokerOrderUpdateMessage.create();
        StocksBrokerOrderUpdateMessage.Serializer serializer = message.serializer();

        StocksBroker broker = parseBroker(getTextOrNull(data, "broker"));
        if (broker != null) serializer.broker(broker);
        if (data.has("order_id")) serializer.orderId(data.get("order_id").asText());
        if (data.has("cl_order_id")) serializer.clOrderId(data.get("cl_order_id").asText());
        // Converts the stream's account ID back to the account number used by the rest of the
        // system.
        if (data.has("account_id")) serializer.accountNumber(resolveAccountNumber(data.get("account_id").asText()));
        if (data.has("symbol")) serializer.symbol(data.get("symbol").asText());

        if (data.has("side")) {
            // valueOf needs the exact constant name, including case. An unknown value leaves the
            // field unset rather than dropping the whole update; the same applies to the enum
            // fields below.
            try { serializer.side(StocksBrokerOrderSide.valueOf(data.get("side").asText())); } catch (Exception e) {}
        }
        if (data.has("order_type")) {
            try { serializer.orderType(StocksBrokerOrderType.valueOf(data.get("order_type").asText())); } catch (Exception e) {}
        }
        if (data.has("order_tif")) {
            try { serializer.orderTif(StocksBrokerOrderTif.valueOf(data.get("order_tif").asText())); } catch (Exception e) {}
        }
        if (data.has("order_qty")) serializer.orderQty(data.get("order_qty").asText());
        // getTextOrNull turns a JSON null into null, whereas asText would yield the text "null".
        if (data.has("order_limit_price")) serializer.orderLimitPrice(getTextOrNull(data, "order_limit_price"));
        if (data.has("stop_price")) serializer.stopPrice(getTextOrNull(data, "stop_price"));

        if (data.has("normalized_status")) {
            try { serializer.normalizedStatus(StocksBrokerOrderStatus.valueOf(data.get("normalized_status").asText())); } catch (Exception e) {}
        }
        if (data.has("broker_status")) serializer.brokerStatus(getTextOrNull(data, "broker_status"));
        if (data.has("instrument")) {
            try { serializer.instrument(StocksBrokerInstrument.valueOf(data.get("instrument").asText())); } catch (Exception e) {}
        }

        if (data.has("entry_time")) serializer.entryTime(getTextOrNull(data, "entry_time"));
        if (data.has("last_exec_time")) serializer.lastExecTime(getTextOrNull(data, "last_exec_time"));

        // Fills
        JsonNode fills = data.get("fills");
        if (fills != null && fills.isArray()) {
            for (JsonNode fill : fills) {
                StocksBrokerOrderFill brokerFill = StocksBrokerOrderFill.create();
                if (fill.has("time")) brokerFill.setTime(fill.get("time").asText());
                if (fill.has("quantity")) brokerFill.setQuantity(fill.get("quantity").asText());
                if (fill.has("price")) brokerFill.setPrice(fill.get("price").asText());
                if (fill.has("fill_id")) brokerFill.setFillId(fill.get("fill_id").asText());
                // Each fill becomes its own object added to the message; a fill missing some keys
                // is still added, with those values unset.
                message.addFills(brokerFill);
            }
        }

        // Serialization is finished before the message is passed to the binding.
        serializer.done();
        _bindingCallback.processInbound(message, 0, 0, 0, 0, 0, null);
    }

    private final void onPositionUpdate(JsonNode data)
    {
        if (data == null) return;
        if (_tracer.debug) {
            _tracer.log("<-- [PositionUpdate] " + data.toString(), Tracer.Level.DEBUG);
        }

        StocksBrokerPositionUpdateMessage message = StocksBrokerPositionUpdateMessage.create();
        StocksBrokerPositionUpdateMessage.Serializer serializer = message.serializer();

        // Position arrays may not carry broker field—look up from connection
        if (data.isArray()) {
            // Try to determine broker from connection_id
            String connectionId = data.size() > 0 ? getTextOrNull(data.get(0), "connection_id") : null;
            // Scans the broker map by value to find which broker owns this connection. The broker
            // found for the first element is applied to the whole message.
            if (connectionId != null) {
                for (Map.Entry<String, String> entry : _brokerToConnectionId.entrySet()) {
                    if (entry.getValue().equals(connectionId)) {
                        StocksBroker broker = parseBroker(entry.getKey());
                        if (broker != null) serializer.broker(broker);
                        break;
                    }
                }
            }

            // One position object per array element, each with its own account number resolved
            // through the reverse map.
            for (JsonNode pos : data) {
                StocksBrokerPositionFields position = StocksBrokerPositionFields.create();
                if (pos.has("account_id")) position.setAccountNumber(resolveAccountNumber(pos.get("account_id").asText()));
                if (pos.has("symbol")) position.setSymbol(pos.get("symbol").asText());
                if (pos.has("quantity")) position.setQuantity(pos.get("quantity").asText());
                if (pos.has("last_price")) position.setLastPrice(pos.get("last_price").asText());
                if (pos.has("position_average_price")) position.setAveragePrice(pos.get("position_average_price").asText());
                if (pos.has("unrealized_pl")) position.setUnrealizedPl(getTextOrNull(pos, "unrealized_pl"));
                if (pos.has("realized_pl")) position.setRealizedPl(getTextOrNull(pos, "realized_pl"));
                message.addPositions(position);
            }
        }

        // When data is not an array, the message is still dispatched, carrying no positions.
        serializer.done();
        _bindingCallback.processInbound(message, 0, 0, 0, 0, 0, null);
    }

    private final void onBalanceUpdate(JsonNode data)
    {
        if (data == null) return;
        if (_tracer.debug) {
            _tracer.log("<-- [BalanceUpdate] " + data.toString(), Tracer.Level.DEBUG);
        }

        StocksBrokerBalanceUpdateMessage message = StocksBrokerBalanceUpdateMessage.create();
        StocksBrokerBalanceUpdateMessage.Serializer serializer = message.serializer();

        // Resolve broker from connection_id if present
        String connectionId = getTextOrNull(data, "connection_id");
        if (connectionId != null) {
            // Same reverse scan as for positions; an unmatched connection ID leaves the broker
            // unset.
            for (Map.Entry<String, String> entry : _brokerToConnectionId.entrySet()) {
                if (entry.getValue().equals(connectionId)) {
                    StocksBroker broker = parseBroker(entry.getKey());
                    if (broker != null) serializer.broker(broker);
                    break;
                }
            }
        }

        // An explicit account_number takes precedence, and account_id is translated only when no
        // number is supplied.
        if (data.has("account_number")) {
            serializer.accountNumber(data.get("account_number").asText());
        } else if (data.has("account_id")) {
            serializer.accountNumber(resolveAccountNumber(data.get("account_id").asText()));
        }
        if (data.has("currency_code")) serializer.currencyCode(getTextOrNull(data, "currency_code"));
        if (data.has("cash")) serializer.cash(getTextOrNull(data, "cash"));
        if (data.has("buying_power")) serializer.buyingPower(getTextOrNull(data, "buying_power"));

        serializer.done();
        _bindingCallback.processInbound(message, 0, 0, 0, 0, 0, null);
    }

    /**
     * Absent fields and JSON nulls both give null; anything else is rendered by asText, so a
     * numeric 12.5 becomes "12.5".
     */
    private final String getTextOrNull(JsonNode node, String field)
    {
        if (node.has(field) && !node.get(field).isNull()) {
            return node.get(field).asText();
        }
        return null;
    }

    // --- Start/stop trading stream ---

    private final void startTradingStream() throws Exception
    {
        // A fresh JDK HttpClient is built on every stream start.
        HttpClient client = HttpClient.newHttpClient();
        // get() blocks until the handshake completes; a failed connect throws, and the runner
        // catches it and backs off.
        _webSocket = client.newWebSocketBuilder()
            .buildAsync(URI.create(_streamUrl), new TradingListener())
            .get();

        _webSocket.request(1);

        // Send authentication message
        String authMessage = "{\"action\":\"authenticate\",\"client_id\":\"" + _clientId
            + "\",\"client_secret\":\"" + _clientSecret + "\",\"version\":\"v1.0\"}";
        // The server answers with auth_success or auth_error, handled in onTradingMessage.
        _webSocket.sendText(authMessage, true);
        _webSocket.request(1);
    }

    /**
     * Holds this object's monitor for the whole loop. wait() releases it, which is when
     * processOutbound lookups and stopTradingStream can proceed. Each pass refetches accounts
     * before reconnecting, so account changes are picked up on every reconnect.
     */
    private final void runTradingStream()
    {
        _tracer.log("Trading stream runner has started.", Tracer.Level.INFO);
        synchronized(this) {
            while (!_closed) {
                try {
                    // Fetch connections and accounts before starting stream
                    fetchConnectionsAndAccounts();

                    _tracer.log("Starting trading stream...", Tracer.Level.INFO);
                    startTradingStream();
                    _tracer.log("Trading stream started successfully.", Tracer.Level.INFO);

                    try {
                        wait(); // Blocks until listener signals close or error
                    } catch (Throwable t) {}

                    // Reached after onClose or onError calls notifyAll. The loop then checks
                    // _closed and either exits or starts over.
                    _tracer.log("Trading stream has closed.", Tracer.Level.WARNING);
                } catch (Throwable t) {
                    _tracer.log("Failed to start trading stream [" + t.toString() + "]", Tracer.Level.SEVERE);
                    // Clearing the socket prevents stopTradingStream from trying to close a stream
                    // that never opened.
                    _webSocket = null;
                    try {
                        // Waits five seconds before retrying; a notifyAll from a listener callback
                        // can end the wait sooner.
                        wait(5000); // Backoff before retry
                    } catch (Throwable t2) {}
                }
            }
        }
        _tracer.log("Trading stream runner has exited.", Tracer.Level.INFO);
    }

    /**
     * Takes the runner's monitor, so it runs while the runner is waiting. Setting _closed makes
     * the loop exit once its current wait returns, instead of reconnecting.
     */
    private final void stopTradingStream()
    {
        synchronized(this) {
            // A close frame is sent only when the output side is still open, avoiding a second
            // close.
            if (_webSocket != null && !_webSocket.isOutputClosed()) {
                _webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
            _closed = true;
        }
    }

    // --- REST API methods ---

    private final JsonNode doRestPlaceOrder(PlaceStocksBrokerOrderRequestMessage request) throws Exception
    {
        // An unknown account number throws here before any HTTP request is sent; processOutbound
        // reports it in the response status.
        String accountId = resolveAccountId(request.getAccountNumber());

        ObjectNode body = _objectMapper.createObjectNode();
        body.put("account_id", accountId);
        if (request.getClOrderId() != null) body.put("cl_order_id", request.getClOrderId());
        // Broker, side, order type and TIF are written unconditionally. If one is null, the
        // NullPointerException ends up as the response status; the optional fields below are
        // skipped when null.
        body.put("broker", request.getBroker().toString());
        body.put("side", request.getSide().toString());
        body.put("order_qty", request.getOrderQty());
        body.put("order_type", request.getOrderType().toString());
        body.put("order_tif", request.getOrderTif().toString());
        if (request.getOrderLimitPrice() != null) body.put("order_limit_price", request.getOrderLimitPrice());
        if (request.getStopPrice() != null) body.put("stop_price", request.getStopPrice());
        body.put("symbol", request.getSymbol());
        if (request.getInstrument() != null) body.put("instrument", request.getInstrument().toString());

        Request httpRequest = new Request.Builder()
            .url(_apiUrl + "/orders")
            .addHeader("client-id", _clientId)
            .addHeader("client-secret", _clientSecret)
            .addHeader("user-id", _userId)
            .addHeader("user-secret", _userSecret)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .post(RequestBody.create(body.toString(), JSON))
            .build();

        // The parsed reply is returned as is, and the caller maps it through parseOrderFields.
        try (Response response = _httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to place order: HTTP " + response.code());
            }
            return _objectMapper.readTree(response.body().string());
        }
    }

    private final JsonNode doRestGetOrders(GetStocksBrokerOrdersRequestMessage request) throws Exception
    {
        String accountId = resolveAccountId(request.getAccountNumber());

        // The status filter is added as a query parameter only when the request sets one.
        StringBuilder url = new StringBuilder(_apiUrl + "/orders?account_id=").append(accountId);
        if (request.getOrderStatus() != null) {
            url.append("&status=").append(request.getOrderStatus());
        }

        Request httpRequest = new Request.Builder()
            .url(url.toString())
            .addHeader("client-id", _clientId)
            .addHeader("client-secret", _clientSecret)
            .addHeader("user-id", _userId)
            .addHeader("user-secret", _userSecret)
            .addHeader("Accept", "application/json")
            .build();

        try (Response response = _httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to fetch orders: HTTP " + response.code());
            }
            return _objectMapper.readTree(response.body().string());
        }
    }

    private final JsonNode doRestGetOrder(GetStocksBrokerOrderRequestMessage request) throws Exception
    {
        String accountId = resolveAccountId(request.getAccountNumber());

        Request httpRequest = new Request.Builder()
            .url(_apiUrl + "/accounts/" + accountId + "/orders/" + request.getOrderId())
            .addHeader("client-id", _clientId)
            .addHeader("client-secret", _clientSecret)
            .addHeader("user-id", _userId)
            .addHeader("user-secret", _userSecret)
            .addHeader("Accept", "application/json")
            .build();

        try (Response response = _httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to fetch order: HTTP " + response.code());
            }
            return _objectMapper.readTree(response.body().string());
        }
    }

    private final JsonNode doRestCancelOrder(CancelStocksBrokerOrderRequestMessage request) throws Exception
    {
        String accountId = resolveAccountId(request.getAccountNumber());

        Request httpRequest = new Request.Builder()
            .url(_apiUrl + "/accounts/" + accountId + "/orders/" + request.getOrderId())
            .addHeader("client-id", _clientId)
            .addHeader("client-secret", _clientSecret)
            .addHeader("user-id", _userId)
            .addHeader("user-secret", _userSecret)
            .addHeader("Accept", "application/json")
            .delete()
            .build();

        try (Response response = _httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Failed to cancel order: HTTP " + response.code());
            }
            // The parsed body is returned, but the caller only checks that no exception occurred.
            return _objectMapper.readTree(response.body().string());
        }
    }

    // Parse an order JSON object into StocksBrokerOrderFields
    private final StocksBrokerOrderFields parseOrderFields(JsonNode data)
    {
        // Does the same field mapping as onOrderUpdate, but fills a standalone fields object used
        // in REST responses. Null input returns null.
        if (data == null) return null;
        StocksBrokerOrderFields fields = StocksBrokerOrderFields.create();

        StocksBroker broker = parseBroker(getTextOrNull(data, "broker"));
        if (broker != null) fields.setBroker(broker);
        if (data.has("order_id")) fields.setOrderId(data.get("order_id").asText());
        // Unlike the stream handler, a JSON null client order ID stays null here instead of
        // becoming the text "null".
        if (data.has("cl_order_id")) fields.setClOrderId(getTextOrNull(data, "cl_order_id"));
        if (data.has("account_id")) fields.setAccountNumber(resolveAccountNumber(data.get("account_id").asText()));
        if (data.has("symbol")) fields.setSymbol(data.get("symbol").asText());

        if (data.has("side")) {
            try { fields.setSide(StocksBrokerOrderSide.valueOf(data.get("side").asText())); } catch (Exception e) {}
        }
        if (data.has("order_type")) {
            try { fields.setOrderType(StocksBrokerOrderType.valueOf(data.get("order_type").asText())); } catch (Exception e) {}
        }
        if (data.has("order_tif")) {
            try { fields.setOrderTif(StocksBrokerOrderTif.valueOf(data.get("order_tif").asText())); } catch (Exception e) {}
        }
        if (data.has("order_qty")) fields.setOrderQty(data.get("order_qty").asText());
        if (data.has("order_limit_price")) fields.setOrderLimitPrice(getTextOrNull(data, "order_limit_price"));
        if (data.has("stop_price")) fields.setStopPrice(getTextOrNull(data, "stop_price"));
        if (data.has("normalized_status")) {
            try { fields.setNormalizedStatus(StocksBrokerOrderStatus.valueOf(data.get("normalized_status").asText())); } catch (Exception e) {}
        }
        if (data.has("broker_status")) fields.setBrokerStatus(getTextOrNull(data, "broker_status"));
        if (data.has("instrument")) {
            try { fields.setInstrument(StocksBrokerInstrument.valueOf(data.get("instrument").asText())); } catch (Exception e) {}
        }
        if (data.has("entry_time")) fields.setEntryTime(getTextOrNull(data, "entry_time"));
        if (data.has("last_exec_time")) fields.setLastExecTime(getTextOrNull(data, "last_exec_time"));

        JsonNode fills = data.get("fills");
        if (fills != null && fills.isArray()) {
            for (JsonNode fill : fills) {
                StocksBrokerOrderFill brokerFill = StocksBrokerOrderFill.create();
                if (fill.has("time")) brokerFill.setTime(fill.get("time").asText());
                if (fill.has("quantity")) brokerFill.setQuantity(fill.get("quantity").asText());
                if (fill.has("price")) brokerFill.setPrice(fill.get("price").asText());
                if (fill.has("fill_id")) brokerFill.setFillId(fill.get("fill_id").asText());
                // Fills are attached in the order the array lists them.
                fields.addFills(brokerFill);
            }
        }

        return fields;
    }

    // --- Connector interface ---

    @Override
    public final void open(Properties config) throws Exception, SmaPermanentException
    {
        // Config values are read through Config.getValue; the URL lookups fall back to built-in
        // defaults when unset.
        this._tracer = Tracer.get("belrolin.broker.stocks.connector");
        _apiUrl = Config.getValue("belrolin.broker.stocks.connecttrade.api.url", "https://api.connecttrade.com");
        _streamUrl = Config.getValue("belrolin.broker.stocks.connecttrade.stream.url", "wss://stream.connecttrade.com");

        String accountsUrl = Config.getValue("belrolin.broker.stocks.accounts.url");
        String deploymentToken = Config.getValue("belrolin.broker.stocks.deployment.token");
        // Credentials are not read from local configuration, so both the lookup URL and the
        // deployment token are mandatory; a missing or empty value fails permanently.
        if (accountsUrl == null || accountsUrl.isEmpty() || deploymentToken == null || deploymentToken.isEmpty()) {
            throw new SmaPermanentException("Broker credentials are fetched from accounts: belrolin.broker.stocks.accounts.url and belrolin.broker.stocks.deployment.token must be configured (run 'belrolin trading token' to mint a deployment token)");
        }

        this._tracer.log("Resolving ConnectTrade credentials from accounts at " + accountsUrl, Tracer.Level.INFO);
        // Credentials come from a remote lookup keyed by the deployment token; the four keys read
        // below are taken from its result.
        Map<String, String> resolved = new BrokerCredentialResolver(this._tracer)
            .resolve(accountsUrl, deploymentToken);
        _clientId = resolved.get("connecttrade_client_id");
        _clientSecret = resolved.get("connecttrade_client_secret");
        _userId = resolved.get("connecttrade_user_id");
        _userSecret = resolved.get("connecttrade_user_secret");

        // Both credential pairs are required. An empty or missing value in either pair stops the
        // connector with a permanent exception rather than a retryable one.
        if (_clientId == null || _clientId.isEmpty() || _clientSecret == null || _clientSecret.isEmpty()) {
            throw new SmaPermanentException("accounts returned no ConnectTrade client credentials for this deployment");
        }
        if (_userId == null || _userId.isEmpty() || _userSecret == null || _userSecret.isEmpty()) {
            throw new SmaPermanentException("accounts returned no ConnectTrade user credentials — link a brokerage in Yukti (https://portal.example) first");
        }

        // The 60-second read timeout applies to each blocking REST call made from processOutbound
        // and the account fetch.
        this._httpClient = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
        // One mapper is shared by stream parsing, request body building and response parsing.
        this._objectMapper = new ObjectMapper();
        _objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public final void run(Connector.BindingCallback callback) throws Exception
    {
        // The callback must be stored before the loop starts, since stream handlers dispatch
        // through it; this call blocks for the loop's lifetime.
        this._bindingCallback = callback;
        runTradingStream();
    }

    @Override
    public final void processOutbound(
        MessageView view,
        OutboundAcknowledger acknowledger,
        int bindingId) throws Exception
    {
        _tracer.log("<-- " + view.getClass().getSimpleName(), Tracer.Level.INFO);
        try {
            // Ping is answered locally with the requestor and request IDs echoed back; no REST
            // call is made.
            if (view instanceof PingRequestMessage) {
                PingRequestMessage request = (PingRequestMessage)view;
                PingResponseMessage response = PingResponseMessage.create();
                response.setRequestorId(request.getMetadata().getRequestorId());
                response.setRequestId(request.getMetadata().getRequestId());
                this._bindingCallback.processInbound(response, 0, 0, 0, 0, 0, null);
            } else if (view instanceof PlaceStocksBrokerOrderRequestMessage) {
                PlaceStocksBrokerOrderRequestMessage request = (PlaceStocksBrokerOrderRequestMessage)view;
                PlaceStocksBrokerOrderResponseMessage response = PlaceStocksBrokerOrderResponseMessage.create();
                response.setRequestorId(request.getMetadata().getRequestorId());
                response.setRequestId(request.getMetadata().getRequestId());
                // Each REST branch catches any Throwable into the status text, so a response is
                // always sent, either with the order data or with the error as status.
                try {
                    JsonNode result = doRestPlaceOrder(request);
                    response.setOrder(parseOrderFields(result));
                } catch (Throwable e) {
                    response.setStatus(e.toString());
                }
                this._bindingCallback.processInbound(response, 0, 0, 0, 0, 0, null);
            } else if (view instanceof GetStocksBrokerOrdersRequestMessage) {
                GetStocksBrokerOrdersRequestMessage request = (GetStocksBrokerOrdersRequestMessage)view;
                GetStocksBrokerOrdersResponseMessage response = GetStocksBrokerOrdersResponseMessage.create();
                response.setRequestorId(request.getMetadata().getRequestorId());
                response.setRequestId(request.getMetadata().getRequestId());
                try {
                    JsonNode result = doRestGetOrders(request);
                    // A non-array reply yields a response with an empty order list and no status.
                    if (result.isArray()) {
                        for (JsonNode order : result) {
                            response.addOrders(parseOrderFields(order));
                        }
                    }
                } catch (Throwable e) {
                    response.setStatus(e.toString());
                }
                this._bindingCallback.processInbound(response, 0, 0, 0, 0, 0, null);
            } else if (view instanceof GetStocksBrokerOrderRequestMessage) {
                GetStocksBrokerOrderRequestMessage request = (GetStocksBrokerOrderRequestMessage)view;
                GetStocksBrokerOrderResponseMessage response = GetStocksBrokerOrderResponseMessage.create();
                response.setRequestorId(request.getMetadata().getRequestorId());
                response.setRequestId(request.getMetadata().getRequestId());
                try {
                    JsonNode result = doRestGetOrder(request);
                    response.setOrder(parseOrderFields(result));
                } catch (Throwable e) {
                    response.setStatus(e.toString());
                }
                this._bindingCallback.processInbound(response, 0, 0, 0, 0, 0, null);
            } else if (view instanceof CancelStocksBrokerOrderRequestMessage) {
                CancelStocksBrokerOrderRequestMessage request = (CancelStocksBrokerOrderRequestMessage)view;
                CancelStocksBrokerOrderResponseMessage response = CancelStocksBrokerOrderResponseMessage.create();
                response.setRequestorId(request.getMetadata().getRequestorId());
                response.setRequestId(request.getMetadata().getRequestId());
                try {
                    // A successful cancel sends a response with no status and no order; only
                    // failures fill the status.
                    doRestCancelOrder(request);
                } catch (Throwable e) {
                    response.setStatus(e.toString());
                }
                this._bindingCallback.processInbound(response, 0, 0, 0, 0, 0, null);
            } else {
                // Unrecognized messages get no response, only a warning.
                _tracer.log("Unsupported message [" + view.getClass().getSimpleName() + "]", Tracer.Level.WARNING);
            }
        } finally {
            // Acknowledging in finally means every outbound message is acknowledged, even when
            // building or sending the response throws.
            acknowledger.acknowledge();
        }
    }

    @Override
    public final void close() throws Exception
    {
        // Stops the stream first, then shuts down OkHttp's dispatcher threads and drops pooled
        // connections; the null check covers a close after open failed before the client was
        // built.
        stopTradingStream();
        if (_httpClient != null) {
            _httpClient.dispatcher().executorService().shutdown();
            _httpClient.connectionPool().evictAll();
        }
    }
}
