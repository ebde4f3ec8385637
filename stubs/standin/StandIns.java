// Starts the stand-ins of ConnectTrade and of the accounts service on 127.0.0.1, and gives the
// settings that point the connector at them.
//   StandIns [connecttrade port] [accounts port] [deployment token]   (port 0: any free port)
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

public final class StandIns {

    public final ConnectTradeStandIn connectTrade;
    public final AccountsStandIn accounts;
    public final Properties settings = new Properties();

    public StandIns(int connectTradePort, int accountsPort, String deploymentToken) throws IOException {
        connectTrade = new ConnectTradeStandIn(Path.of("stubs/connecttrade.json"));
        accounts = new AccountsStandIn(deploymentToken, Map.of(
            "connecttrade_client_id", connectTrade.credential("client_id"),
            "connecttrade_client_secret", connectTrade.credential("client_secret"),
            "connecttrade_user_id", connectTrade.credential("user_id"),
            "connecttrade_user_secret", connectTrade.credential("user_secret")));
        int port = connectTrade.start(connectTradePort);
        settings.setProperty("belrolin.broker.stocks.connecttrade.api.url", "http://127.0.0.1:" + port);
        settings.setProperty("belrolin.broker.stocks.connecttrade.stream.url", "ws://127.0.0.1:" + port + "/stream");
        settings.setProperty("belrolin.broker.stocks.accounts.url", "http://127.0.0.1:" + accounts.start(accountsPort));
        settings.setProperty("belrolin.broker.stocks.deployment.token", deploymentToken);
    }

    public void close() throws IOException {
        connectTrade.close();
        accounts.close();
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = new StandIns(args.length > 0 ? Integer.parseInt(args[0]) : 0,
            args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? args[2] : "dev-deployment-token");
        System.out.println("Stand-ins running. Connector settings:");
        standIns.settings.forEach((name, value) -> System.out.println("  -D" + name + "=" + value));
        Thread.currentThread().join();
    }
}
