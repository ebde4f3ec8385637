// Stand-in for ConnectTrade's servers: its REST API and its WebSocket stream, on one 127.0.0.1 port
// (the stream at /stream), working on the data file's connections, accounts, cash and positions.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ConnectTradeStandIn extends Dispatcher {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode _data;
    private final Map<String, ObjectNode> _accounts = new LinkedHashMap<>();
    private final Map<String, String> _accountConnections = new HashMap<>();
    private final Map<String, ObjectNode> _orders = new LinkedHashMap<>();
    private final Set<WebSocket> _authenticated = new HashSet<>();
    private final Set<WebSocket> _subscribers = new HashSet<>();
    private final MockWebServer _server = new MockWebServer();
    private int _sequence;

    public ConnectTradeStandIn(Path dataFile) throws IOException {
        _data = MAPPER.readTree(dataFile.toFile());
        for (JsonNode connection : _data.get("connections")) {
            for (JsonNode account : connection.get("accounts")) {
                _accounts.put(account.get("account_id").asText(), (ObjectNode)account);
                _accountConnections.put(account.get("account_id").asText(), connection.get("connection_id").asText());
            }
        }
        _server.setDispatcher(this);
    }

    public int start(int port) throws IOException {
        _server.start(InetAddress.getByName("127.0.0.1"), port);
        return _server.getPort();
    }

    public void close() throws IOException { _server.shutdown(); }

    // The client id and secret, and the user id and secret, that the data file holds.
    public String credential(String name) { return _data.get(name).asText(); }

    static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse message(int code, String text) {
        return json(code, MAPPER.createObjectNode().put("message", text).toString());
    }

    // --- REST ---

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new StreamListener());
        }
        for (String header : List.of("client-id", "client-secret", "user-id", "user-secret")) {
            if (!credential(header.replace('-', '_')).equals(request.getHeader(header))) {
                return message(401, "invalid " + header);
            }
        }
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String route = request.getMethod() + " " + url.encodedPath();
        if (route.equals("GET /connections")) {
            return json(200, _data.get("connections").toString());
        } else if (route.equals("POST /orders")) {
            return placeOrder(request.getBody().readUtf8());
        } else if (route.equals("GET /orders")) {
            ArrayNode orders = MAPPER.createArrayNode();
            String status = url.queryParameter("status");
            for (ObjectNode order : _orders.values()) {
                if (order.get("account_id").asText().equals(url.queryParameter("account_id"))
                        && (status == null || status.equalsIgnoreCase(order.get("normalized_status").asText()))) {
                    orders.add(order);
                }
            }
            return json(200, orders.toString());
        } else if (path.size() == 4 && path.get(0).equals("accounts") && path.get(2).equals("orders")) {
            ObjectNode order = _orders.get(path.get(3));
            if (order == null || !order.get("account_id").asText().equals(path.get(1))) {
                return message(404, "no order '" + path.get(3) + "'");
            }
            if (request.getMethod().equals("DELETE") && order.get("normalized_status").asText().equals("OPEN")) {
                order.put("normalized_status", "CANCELLED");
                publish("orders", order);
            }
            return json(200, order.toString());
        }
        return message(404, "no route " + route);
    }

    private MockResponse placeOrder(String body) {
        ObjectNode order;
        try {
            order = (ObjectNode)MAPPER.readTree(body);
        } catch (IOException e) {
            return message(400, "invalid order: " + e.getMessage());
        }
        String accountId = order.path("account_id").asText();
        ObjectNode account = _accounts.get(accountId);
        // Any known account is accepted without a check of cash or buying power, so cash here can
        // go below zero. A live broker rejects an order beyond the account's buying power.
        if (account == null) {
            return message(400, "unknown account_id '" + accountId + "'");
        }
        if (order.path("order_type").asText().endsWith("LIMIT") && !order.hasNonNull("order_limit_price")) {
            return message(400, "a " + order.path("order_type").asText() + " order needs order_limit_price");
        }
        String orderId = "ord-" + (++_sequence);
        order.put("order_id", orderId);
        order.put("entry_time", Instant.now().toString());
        order.put("normalized_status", "OPEN");
        order.putArray("fills");
        _orders.put(orderId, order);

        String price = lastPrice(order.path("symbol").asText());
        // Only a MARKET order whose symbol has a last_price is filled: at once, in whole, at that
        // one price. LIMIT and stop orders stay OPEN until cancelled, whereas on a live market a
        // limit order can fill once the price reaches it.
        if (order.path("order_type").asText().equals("MARKET") && price != null) {
            fill(order, account, price);
            publish("orders", order);
            publish("positions", positions(accountId));
            publish("balances", balance(accountId));
        } else {
            publish("orders", order);
        }
        return json(200, order.toString());
    }

    private String lastPrice(String symbol) {
        for (ObjectNode account : _accounts.values()) {
            for (JsonNode position : account.get("positions")) {
                // Prices never move here. The first position holding the symbol, in any account,
                // gives the price for every order.
                if (position.get("symbol").asText().equals(symbol)) return position.get("last_price").asText();
            }
        }
        return null;
    }

    // Fills the whole order at the price, and moves the account's position and cash to match.
    private void fill(ObjectNode order, ObjectNode account, String price) {
        String now = Instant.now().toString();
        BigDecimal quantity = new BigDecimal(order.get("order_qty").asText());
        BigDecimal fillPrice = new BigDecimal(price);
        ObjectNode fill = ((ArrayNode)order.get("fills")).addObject();
        fill.put("fill_id", order.get("order_id").asText() + "-1");
        fill.put("time", now);
        fill.put("quantity", quantity.toPlainString());
        fill.put("price", price);
        order.put("normalized_status", "FILLED");
        order.put("last_exec_time", now);

        ObjectNode position = null;
        for (JsonNode held : account.get("positions")) {
            if (held.get("symbol").asText().equals(order.get("symbol").asText())) position = (ObjectNode)held;
        }
        if (position == null) {
            position = ((ArrayNode)account.get("positions")).addObject().put("symbol", order.get("symbol").asText())
                .put("quantity", "0").put("position_average_price", price).put("last_price", price);
        }
        BigDecimal held = new BigDecimal(position.get("quantity").asText());
        BigDecimal cost = quantity.multiply(fillPrice);
        BigDecimal cash = new BigDecimal(account.get("cash").asText());
        if (order.get("side").asText().equals("BUY")) {
            BigDecimal average = new BigDecimal(position.get("position_average_price").asText());
            position.put("position_average_price", held.multiply(average).add(cost)
                .divide(held.add(quantity), 4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            position.put("quantity", held.add(quantity).toPlainString());
            account.put("cash", cash.subtract(cost).toPlainString());
        } else {
            position.put("quantity", held.subtract(quantity).toPlainString());
            account.put("cash", cash.add(cost).toPlainString());
        }
    }

    // --- stream ---

    private ArrayNode positions(String accountId) {
        ArrayNode positions = MAPPER.createArrayNode();
        for (JsonNode position : _accounts.get(accountId).get("positions")) {
            ObjectNode copy = position.deepCopy();
            positions.add(copy.put("connection_id", _accountConnections.get(accountId)).put("account_id", accountId));
        }
        return positions;
    }

    private ObjectNode balance(String accountId) {
        String cash = _accounts.get(accountId).get("cash").asText();
        // Buying power is reported as equal to cash. For a broker's margin account, buying power
        // can be more than cash.
        return MAPPER.createObjectNode().put("connection_id", _accountConnections.get(accountId)).put("account_id", accountId)
            .put("currency_code", "USD").put("cash", cash).put("buying_power", cash);
    }

    private static void send(WebSocket socket, String type, JsonNode data) {
        socket.send(MAPPER.createObjectNode().put("type", type).set("data", data).toString());
    }

    private void publish(String type, JsonNode data) {
        for (WebSocket socket : _subscribers) send(socket, type, data);
    }

    private final class StreamListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            socket.send("{\"type\":\"welcome\"}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (ConnectTradeStandIn.this) {
                JsonNode message;
                try {
                    message = MAPPER.readTree(text);
                } catch (IOException e) {
                    return;
                }
                String action = message.path("action").asText();
                if (action.equals("authenticate")) {
                    boolean valid = credential("client_id").equals(message.path("client_id").asText())
                        && credential("client_secret").equals(message.path("client_secret").asText());
                    if (valid) _authenticated.add(socket);
                    socket.send(valid ? "{\"type\":\"auth_success\"}" : "{\"type\":\"auth_error\",\"message\":\"invalid client credentials\"}");
                } else if (action.equals("subscribe") && _authenticated.contains(socket)) {
                    socket.send(MAPPER.createObjectNode().put("type", "subscribed").set("topics", message.get("topics")).toString());
                    _subscribers.add(socket);
                    for (String accountId : _accounts.keySet()) {
                        send(socket, "positions", positions(accountId));
                        send(socket, "balances", balance(accountId));
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            forget(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            forget(socket);
        }
    }

    private synchronized void forget(WebSocket socket) {
        _authenticated.remove(socket);
        _subscribers.remove(socket);
    }
}
