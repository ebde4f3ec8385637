/*
 * Sends a GET to the accounts service at CREDENTIALS_PATH, with the deployment token as a bearer
 * token, and turns the JSON object it returns into a map of strings. An unsuccessful HTTP status
 * becomes an IOException that carries the code.
 */
package com.belrolin.broker.stocks.connector.connecttrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neeve.trace.Tracer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Fetches this deployment's ConnectTrade credentials from the accounts service.
final class BrokerCredentialResolver
{
    static final String CREDENTIALS_PATH = "/deployment/connecttrade-credentials";

    private final Tracer _tracer;

    BrokerCredentialResolver(Tracer tracer)
    {
        _tracer = tracer;
    }

    final Map<String, String> resolve(String accountsUrl, String deploymentToken) throws IOException
    {
        Request request = new Request.Builder()
            .url(accountsUrl + CREDENTIALS_PATH)
            .addHeader("Authorization", "Bearer " + deploymentToken)
            .addHeader("Accept", "application/json")
            .build();

        // A new client is made on each resolve call, which is why its dispatcher executor is shut
        // down in the finally block, whether the call succeeds or fails.
        OkHttpClient httpClient = new OkHttpClient();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("accounts refused the credentials request: HTTP " + response.code());
            }
            Map<String, String> credentials = new HashMap<>();
            JsonNode body = new ObjectMapper().readTree(response.body().string());
            // Only top-level fields are kept, and asText turns a number such as 42 into "42". A
            // nested object or array does not keep its contents.
            body.fields().forEachRemaining(field -> credentials.put(field.getKey(), field.getValue().asText()));
            // Logs only how many credentials were read, never their values.
            _tracer.log("Resolved " + credentials.size() + " credentials from accounts.", Tracer.Level.INFO);
            return credentials;
        } finally {
            httpClient.dispatcher().executorService().shutdown();
        }
    }
}
