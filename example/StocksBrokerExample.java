// A program that uses the stocks-broker Client as its callers do: the stream's updates, ping, and
// the order requests. Run it as the README says, with the stand-ins started.
import com.belrolin.broker.stocks.Client;
import com.belrolin.roe.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StocksBrokerExample {

    /**
     * Starts at one, so the first update of any kind releases main; later countDown calls on the
     * zero latch do nothing. Requests therefore begin only once the stream has delivered
     * something.
     */
    private static final CountDownLatch firstUpdate = new CountDownLatch(1);

    /**
     * Passed to openStream. Each method prints one kind of stream update and then releases the
     * latch.
     */
    public static class Handlers {

        public void onOrderUpdate(StocksBrokerOrderUpdateMessage update) {
            System.out.println("  stream: order " + describe(update.getOrder()));
            firstUpdate.countDown();
        }

        public void onPositionUpdate(StocksBrokerPositionUpdateMessage update) {
            // One update may carry several positions, and each prints on its own line. An empty
            // list prints nothing but still releases the latch below.
            for (StocksBrokerPositionFields position : update.getPositions()) {
                System.out.println("  stream: " + update.getBroker() + " position " + position.getAccountNumber() + " " + position.getSymbol()
                    + " qty=" + position.getQuantity() + " avg=" + position.getAveragePrice() + " last=" + position.getLastPrice());
            }
            firstUpdate.countDown();
        }

        public void onBalanceUpdate(StocksBrokerBalanceUpdateMessage update) {
            System.out.println("  stream: " + update.getBroker() + " balance " + update.getAccountNumber() + " cash=" + update.getCash()
                + " " + update.getCurrencyCode() + " buying power=" + update.getBuyingPower());
            firstUpdate.countDown();
        }
    }

    static String describe(StocksBrokerOrderFields order) {
        if (order == null) return "none";
        StringBuilder text = new StringBuilder(order.getOrderId() + " " + order.getAccountNumber() + " " + order.getSide() + " "
            + order.getOrderQty() + " " + order.getSymbol() + " " + order.getOrderType() + " limit=" + order.getOrderLimitPrice()
            + " " + order.getOrderTif() + " " + order.getNormalizedStatus() + " entered=" + order.getEntryTime());
        for (StocksBrokerOrderFill fill : order.getFills()) {
            text.append(" fill ").append(fill.getFillId()).append(' ').append(fill.getQuantity()).append('@').append(fill.getPrice());
        }
        return text.toString();
    }

    /**
     * Only the account, type, quantity and limit price vary. The broker, symbol, BUY side, DAY
     * time in force and equity instrument are the same for every order built here.
     */
    static PlaceStocksBrokerOrderRequestMessage order(String account, StocksBrokerOrderType type, String quantity, String limitPrice) {
        PlaceStocksBrokerOrderRequestMessage request = PlaceStocksBrokerOrderRequestMessage.create();
        request.setAccountNumber(account);
        request.setBroker(StocksBroker.ALPACA);
        request.setSymbol("AAPL");
        request.setSide(StocksBrokerOrderSide.BUY);
        request.setOrderQty(quantity);
        request.setOrderType(type);
        // For MARKET orders main passes null, so the limit price stays unset.
        request.setOrderLimitPrice(limitPrice);
        request.setOrderTif(StocksBrokerOrderTif.DAY);
        request.setInstrument(StocksBrokerInstrument.EQUITY);
        return request;
    }

    public static void main(String[] args) throws Exception {
        String account = "PA1001";
        Client client = new Client("example", "1");
        client.openStream(new Handlers());
        // await returns false after 30 seconds without an update. The program then stops before
        // sending any request.
        if (!firstUpdate.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("no update on the stream");

        client.ping(PingRequestMessage.create());
        System.out.println("ping: answered");

        // A LIMIT order of 1 at 150.00 and a MARKET order of 2 with no limit price. Their
        // responses supply the ids that the get and cancel steps use below.
        PlaceStocksBrokerOrderResponseMessage limit = client.placeStocksBrokerOrder(order(account, StocksBrokerOrderType.LIMIT, "1", "150.00"));
        System.out.println("place LIMIT: " + describe(limit.getOrder()) + " status=" + limit.getStatus());
        PlaceStocksBrokerOrderResponseMessage market = client.placeStocksBrokerOrder(order(account, StocksBrokerOrderType.MARKET, "2", null));
        System.out.println("place MARKET: " + describe(market.getOrder()) + " status=" + market.getStatus());

        GetStocksBrokerOrdersRequestMessage list = GetStocksBrokerOrdersRequestMessage.create();
        list.setAccountNumber(account);
        // Asks for this account's orders whose normalized status is OPEN.
        list.setOrderStatus(StocksBrokerOrderStatus.OPEN);
        GetStocksBrokerOrdersResponseMessage open = client.getStocksBrokerOrders(list);
        System.out.println("OPEN orders: " + open.getOrders().size() + " status=" + open.getStatus());
        for (StocksBrokerOrderFields order : open.getOrders()) System.out.println("  " + describe(order));

        GetStocksBrokerOrderRequestMessage get = GetStocksBrokerOrderRequestMessage.create();
        get.setAccountNumber(account);
        // Relies on the MARKET response carrying an order, since its id is read directly.
        get.setOrderId(market.getOrder().getOrderId());
        GetStocksBrokerOrderResponseMessage one = client.getStocksBrokerOrder(get);
        System.out.println("get: " + describe(one.getOrder()) + " status=" + one.getStatus());

        CancelStocksBrokerOrderRequestMessage cancel = CancelStocksBrokerOrderRequestMessage.create();
        cancel.setAccountNumber(account);
        // Cancels the LIMIT order placed first, by the id from its placement response.
        cancel.setOrderId(limit.getOrder().getOrderId());
        System.out.println("cancel " + cancel.getOrderId() + ": status=" + client.cancelStocksBrokerOrder(cancel).getStatus());

        Thread.sleep(500); // the cancel's update on the stream
        client.closeStream();
    }
}
