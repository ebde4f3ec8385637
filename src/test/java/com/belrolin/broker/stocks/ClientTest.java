package com.belrolin.broker.stocks;

import static org.junit.jupiter.api.Assertions.*;

import com.belrolin.broker.stocks.connector.connecttrade.Main;
import com.belrolin.roe.*;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandIns;

// Each job through Client -> the Rumi stand-in's bus -> the connector -> the ConnectTrade and accounts stand-ins.
class ClientTest {

    /**
     * Filled on the connector's thread through Handlers and drained on the test thread by next().
     * It is static because one stream serves every test, so any update a test leaves unread is
     * still there for the next test.
     */
    private static final BlockingQueue<Object> updates = new LinkedBlockingQueue<>();
    private static StandIns standIns;
    private static Client client;

    /**
     * With the stub AepEventDispatcher, each public one-parameter method whose parameter type
     * accepts the message is called. What routes an update here is that type, not the method name.
     */
    public static class Handlers {
        public void onOrder(StocksBrokerOrderUpdateMessage update) { updates.add(update); }
        public void onPosition(StocksBrokerPositionUpdateMessage update) { updates.add(update); }
        public void onBalance(StocksBrokerBalanceUpdateMessage update) { updates.add(update); }
    }

    @BeforeAll
    static void openStream() throws Exception {
        standIns = new StandIns(0, 0, "test-deployment-token");
        System.getProperties().putAll(standIns.settings);
        // MessageBusDescriptor parses this into Provider=connector and classname=Main's name,
        // skipping the part before the first &. The stub factory hosts only the connector
        // provider, and MessageBusBinding builds Main by reflection in this process.
        System.setProperty("belrolin-broker-stocks.stream.test.connectionDescriptor", "connector://connecttrade&classname=" + Main.class.getName());
        client = new Client("test", "1");
        client.openStream(new Handlers());
        // The connector has the accounts once the stream's first updates come.
        next(StocksBrokerBalanceUpdateMessage.class, update -> true);
    }

    @AfterAll
    static void closeStream() throws Exception {
        client.closeStream();
        standIns.close();
    }

    /**
     * Polls for up to 10 seconds at a time and throws away each update of another type, or one the
     * predicate rejects, so each update is seen by one call only. It fails only after a 10-second
     * gap, so a busy stream can make it wait longer.
     */
    private static <T> T next(Class<T> type, Predicate<T> wanted) throws InterruptedException {
        for (Object update; (update = updates.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(update) && wanted.test(type.cast(update))) return type.cast(update);
        }
        return fail("no " + type.getSimpleName() + " on the stream");
    }

    private static PlaceStocksBrokerOrderResponseMessage place(String account, StocksBrokerOrderType type) {
        PlaceStocksBrokerOrderRequestMessage request = PlaceStocksBrokerOrderRequestMessage.create();
        request.setAccountNumber(account);
        request.setBroker(StocksBroker.ALPACA);
        request.setSymbol("AAPL");
        request.setSide(StocksBrokerOrderSide.BUY);
        request.setOrderQty("2");
        request.setOrderType(type);
        request.setOrderLimitPrice(type == StocksBrokerOrderType.LIMIT ? "150.00" : null);
        request.setOrderTif(StocksBrokerOrderTif.DAY);
        return client.placeStocksBrokerOrder(request);
    }

    private static StocksBrokerOrderFields get(String orderId) {
        GetStocksBrokerOrderRequestMessage request = GetStocksBrokerOrderRequestMessage.create();
        request.setAccountNumber("PA1001");
        request.setOrderId(orderId);
        return client.getStocksBrokerOrder(request).getOrder();
    }

    @Test
    void streamHandsOrderPositionAndBalanceUpdatesToTheHandler() throws Exception {
        String orderId = place("PA1001", StocksBrokerOrderType.MARKET).getOrder().getOrderId();

        StocksBrokerOrderFields order = next(StocksBrokerOrderUpdateMessage.class, u -> orderId.equals(u.getOrder().getOrderId())).getOrder();
        assertEquals(StocksBrokerOrderStatus.FILLED, order.getNormalizedStatus());
        assertEquals("PA1001", order.getAccountNumber());
        assertEquals("190.00", order.getFills().get(0).getPrice());
        StocksBrokerPositionUpdateMessage positions = next(StocksBrokerPositionUpdateMessage.class, u -> true);
        assertEquals(StocksBroker.ALPACA, positions.getBroker());
        assertTrue(positions.getPositions().stream().anyMatch(p -> p.getSymbol().equals("AAPL") && p.getQuantity().equals("12")));
        StocksBrokerBalanceUpdateMessage balance = next(StocksBrokerBalanceUpdateMessage.class, u -> true);
        assertEquals("PA1001", balance.getAccountNumber());
        // Buying 2 at 190.00 costs 380.00. These values hold only if PA1001 starts at 100000.00
        // cash and 10 AAPL, and this is the run's only filled order.
        assertEquals("99620.00", balance.getCash());
    }

    @Test
    void pingIsAnswered() throws Exception {
        assertNotNull(client.ping(PingRequestMessage.create()));
        assertTrue(client.pingAsync(PingRequestMessage.create()) > 0);

        // Two threads at once: each gets the reply to its own request.
        Callable<Void> pings = () -> {
            for (int i = 0; i < 50; i++) {
                PingRequestMessage request = PingRequestMessage.create();
                PingResponseMessage reply = client.ping(request);
                // The stub AbstractClient keeps replies in a map keyed by request id, so this
                // fails if two threads ever send the same id.
                assertEquals(request.getRequestId(), reply.getRequestId());
            }
            return null;
        };
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            // get() rethrows a failed assertion from a pool thread, wrapped in an
            // ExecutionException. Without it, that failure would be lost and the test would pass.
            for (Future<Void> done : threads.invokeAll(List.of(pings, pings))) done.get();
        } finally {
            threads.shutdown();
        }
    }

    @Test
    void placeRepliesWithTheBrokersOrder() {
        PlaceStocksBrokerOrderResponseMessage reply = place("PA1001", StocksBrokerOrderType.LIMIT);
        assertNull(reply.getStatus());
        assertNotNull(reply.getOrder().getOrderId());
        assertEquals(StocksBrokerOrderStatus.OPEN, reply.getOrder().getNormalizedStatus());
        assertEquals("150.00", reply.getOrder().getOrderLimitPrice());
    }

    @Test
    void ordersAreListedByStatus() {
        String orderId = place("PA1001", StocksBrokerOrderType.LIMIT).getOrder().getOrderId();
        GetStocksBrokerOrdersRequestMessage request = GetStocksBrokerOrdersRequestMessage.create();
        request.setAccountNumber("PA1001");
        request.setOrderStatus(StocksBrokerOrderStatus.OPEN);
        assertTrue(client.getStocksBrokerOrders(request).getOrders().stream().anyMatch(o -> o.getOrderId().equals(orderId)));

        request.setOrderStatus(StocksBrokerOrderStatus.FILLED);
        assertTrue(client.getStocksBrokerOrders(request).getOrders().stream().noneMatch(o -> o.getOrderId().equals(orderId)));
    }

    @Test
    void oneOrderIsGot() {
        String orderId = place("PA1001", StocksBrokerOrderType.LIMIT).getOrder().getOrderId();
        StocksBrokerOrderFields order = get(orderId);
        assertEquals(orderId, order.getOrderId());
        assertEquals("AAPL", order.getSymbol());
    }

    @Test
    void cancelledOrderReadsCancelled() {
        String orderId = place("PA1001", StocksBrokerOrderType.LIMIT).getOrder().getOrderId();
        CancelStocksBrokerOrderRequestMessage request = CancelStocksBrokerOrderRequestMessage.create();
        request.setAccountNumber("PA1001");
        request.setOrderId(orderId);

        assertNull(client.cancelStocksBrokerOrder(request).getStatus());
        assertEquals(StocksBrokerOrderStatus.CANCELLED, get(orderId).getNormalizedStatus());
    }

    @Test
    void unknownAccountNumberAndBrokerErrorsComeBackAsTheStatus() {
        PlaceStocksBrokerOrderResponseMessage reply = place("NO-SUCH-ACCOUNT", StocksBrokerOrderType.LIMIT);
        assertNull(reply.getOrder());
        assertTrue(reply.getStatus().contains("unknown account number 'NO-SUCH-ACCOUNT'"), reply.getStatus());

        // The broker refuses a STOP_LIMIT order without a limit price.
        reply = place("PA1001", StocksBrokerOrderType.STOP_LIMIT);
        assertNull(reply.getOrder());
        assertTrue(reply.getStatus().contains("HTTP 400"), reply.getStatus());

        GetStocksBrokerOrderRequestMessage get = GetStocksBrokerOrderRequestMessage.create();
        get.setAccountNumber("PA1001");
        get.setOrderId("no-such-order");
        assertTrue(client.getStocksBrokerOrder(get).getStatus().contains("HTTP 404"));

        CancelStocksBrokerOrderRequestMessage cancel = CancelStocksBrokerOrderRequestMessage.create();
        cancel.setAccountNumber("PA1001");
        cancel.setOrderId("no-such-order");
        assertTrue(client.cancelStocksBrokerOrder(cancel).getStatus().contains("HTTP 404"));
    }

    @Test
    void openStreamIsRefusedWithoutCredentialsFromAccounts() {
        try {
            System.clearProperty("belrolin.broker.stocks.accounts.url");
            assertTrue(refusal().contains("belrolin.broker.stocks.accounts.url and belrolin.broker.stocks.deployment.token must be configured"));
            System.getProperties().putAll(standIns.settings);
            System.clearProperty("belrolin.broker.stocks.deployment.token");
            assertTrue(refusal().contains("must be configured"));
            System.setProperty("belrolin.broker.stocks.deployment.token", "not-this-deployment");
            assertTrue(refusal().contains("HTTP 401"));
        } finally {
            System.getProperties().putAll(standIns.settings);
        }
    }

    private static String refusal() {
        // Builds a new Client each time, so the shared client's stream stays open. Any exception
        // type passes.
        return assertThrows(Exception.class, () -> new Client("test", "2").openStream(new Handlers())).getMessage();
    }
}
