/*
 * Checks that http export sends executions to an HTTP endpoint instead of the console. A JDK
 * HttpServer on a free loopback port queues every request body it gets at /executions and answers
 * 200. The test points the export endpoint at that server, runs one exchange and parses the body
 * that arrived.
 */
package com.talnofen.agent.export;

import com.talnofen.agent.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class HttpExportTest extends AgentTestSupport {

    @Test
    void httpTypePostsEachExecutionAsJson() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/executions", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            setConfig("cameleer.export.type", "http", "cameleer.export.endpoint",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/executions");
            startContext(new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:in").routeId("in").setBody(simple("${body} sent"));
                }
            }).createProducerTemplate().sendBody("direct:in", "order");

            // Waits up to 10 seconds; poll returns null if nothing arrived, which fails the next
            // assertion.
            String body = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            JsonNode execution = new ObjectMapper().readTree(body);
            assertEquals("COMPLETED", execution.get("status").asText());
            assertEquals("order sent", execution.at("/outputSnapshot/body").asText());
            assertEquals("setBody", execution.at("/processors/0/processorType").asText());
            // In http mode the execution is not printed to the console as well.
            assertFalse(output().contains("TALNOFEN_EXECUTION:"));
        } finally {
            // The server is stopped in finally so it shuts down even when an assertion fails.
            server.stop(0);
        }
    }
}
