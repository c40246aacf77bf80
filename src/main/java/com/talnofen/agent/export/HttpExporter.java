/*
 * Serializes each route execution to indented JSON and POSTs it to one fixed endpoint without
 * waiting for the reply. A serialization error is logged and that execution is dropped. HTTP error
 * statuses and transport failures are only logged from the asynchronous callbacks, with no retry.
 */
package com.talnofen.agent.export;

import com.talnofen.common.model.RouteExecution;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Exports route executions as JSON via HTTP POST.
 * Uses async POST with 5s connect timeout.
 * Drops data on failure, logging a warning.
 */
public class HttpExporter implements Exporter {

    private static final Logger LOG = LoggerFactory.getLogger(HttpExporter.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .findAndRegisterModules()
        .enable(SerializationFeature.INDENT_OUTPUT);

    private final String endpoint;
    private final HttpClient httpClient;

    public HttpExporter(String endpoint) {
        this.endpoint = endpoint;
        // The 5-second connect timeout covers every request sent by this client, and each request
        // also gets its own 10-second overall timeout below.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    @Override
    public void export(RouteExecution routeExecution) {
        try {
            String json = MAPPER.writeValueAsString(routeExecution);

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .timeout(Duration.ofSeconds(10))
                .build();

            // sendAsync returns at once, so export never blocks its caller on the network; only
            // statuses of 400 and above are reported, and the body is read but ignored.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 400) {
                        LOG.warn("Talnofen: HTTP export failed with status {}", response.statusCode());
                    }
                })
                .exceptionally(ex -> {
                    // Catches connection failures, timeouts and anything thrown in thenAccept;
                    // returning null completes the chain normally, so nothing propagates.
                    LOG.warn("Talnofen: HTTP export failed: {}", ex.getMessage());
                    return null;
                });
        } catch (JsonProcessingException e) {
            LOG.error("Talnofen: Failed to serialize route execution for HTTP export", e);
        }
    }
}
