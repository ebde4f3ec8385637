// Stand-in for the accounts service: on 127.0.0.1, it hands the ConnectTrade credentials to the one
// deployment token it was given, as BrokerCredentialResolver asks for them.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class AccountsStandIn extends Dispatcher {

    private final String _deploymentToken;
    private final String _credentials;
    private final MockWebServer _server = new MockWebServer();

    public AccountsStandIn(String deploymentToken, Map<String, String> credentials) throws IOException {
        _deploymentToken = deploymentToken;
        _credentials = new ObjectMapper().writeValueAsString(credentials);
        _server.setDispatcher(this);
    }

    public int start(int port) throws IOException {
        _server.start(InetAddress.getByName("127.0.0.1"), port);
        return _server.getPort();
    }

    public void close() throws IOException { _server.shutdown(); }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!("Bearer " + _deploymentToken).equals(request.getHeader("Authorization"))) {
            return ConnectTradeStandIn.json(401, "{\"message\":\"unknown deployment token\"}");
        }
        if (!"GET".equals(request.getMethod()) || !"/deployment/connecttrade-credentials".equals(request.getPath())) {
            return ConnectTradeStandIn.json(404, "{\"message\":\"not found\"}");
        }
        return ConnectTradeStandIn.json(200, _credentials);
    }
}
