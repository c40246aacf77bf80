/*
 * Runs real Camel routes with the agent active and inspects the JSON of the last exported
 * execution. Each test starts a context from AgentTestSupport, sends one exchange and then checks
 * one part of the export: the status, the input and output snapshots, the processor tree with its
 * nesting under to and split, truncation and masking, and the effect of switching tracing off. One
 * test reads the shared collector's private tracking maps through reflection. Another polls
 * console output until the metrics bridge prints. The tests depend on the exact route shapes built
 * in mainRoutes.
 */
package com.talnofen.agent;

import com.talnofen.agent.collector.ExecutionCollector;
import com.talnofen.agent.instrumentation.CameleerHookInstaller;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionTracingTest extends AgentTestSupport {

    /**
     * Routes whose shapes the assertions depend on. main reaches second through a direct endpoint,
     * so second's setBody is traced as a child of main's to. failing throws after one setHeader,
     * so the thrower is processor index 1. failingSplit throws inside every split iteration.
     */
    private static RouteBuilder mainRoutes() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:start").routeId("main")
                    .setHeader("step", constant("one"))
                    .to("direct:second")
                    .log("done");
                from("direct:second").routeId("second")
                    .setBody(simple("${body}!"));
                from("direct:fail").routeId("failing")
                    .setHeader("step", constant("one"))
                    .throwException(new IllegalStateException("boom"));
                from("direct:failSplit").routeId("failingSplit")
                    .split(body().tokenize(","))
                        .throwException(new IllegalStateException("boom"));
            }
        };
    }

    @Test
    void exportsExchangeWithProcessorTree() throws Exception {
        startContext(mainRoutes()).createProducerTemplate().sendBody("direct:start", "hello");

        JsonNode execution = lastExecution();
        assertEquals("COMPLETED", execution.get("status").asText());
        assertEquals("hello", execution.at("/inputSnapshot/body").asText());
        assertEquals("hello!", execution.at("/outputSnapshot/body").asText());
        assertNotNull(execution.get("correlationId"));

        JsonNode processors = execution.get("processors");
        // Only three processors are at top level: setHeader, to and log. The setBody of route
        // second is not counted here because it ran inside the to.
        assertEquals(3, processors.size());
        assertEquals("setHeader", processors.get(0).get("processorType").asText());
        // outputHeaders is taken after the processor ran, so it holds the header that setHeader
        // just set.
        assertEquals("one", processors.get(0).at("/outputHeaders/step").asText());
        assertEquals("to", processors.get(1).get("processorType").asText());
        // The second route's processor ran inside the to, so it is its child.
        JsonNode nested = processors.get(1).get("children").get(0);
        assertEquals("setBody", nested.get("processorType").asText());
        assertEquals("hello!", nested.get("outputBody").asText());
        assertEquals("log", processors.get(2).get("processorType").asText());
        assertEquals("COMPLETED", processors.get(2).get("status").asText());
    }

    @Test
    void failingExchangeIsExportedAsFailed() throws Exception {
        // The default error handler does not handle the IllegalStateException, so it stays on the
        // returned exchange and the execution is exported as FAILED.
        Exchange result = startContext(mainRoutes()).createProducerTemplate()
                .send("direct:fail", exchange -> exchange.getMessage().setBody("x"));
        assertNotNull(result.getException());

        JsonNode execution = lastExecution();
        assertEquals("FAILED", execution.get("status").asText());
        assertEquals("boom", execution.get("errorMessage").asText());
        assertTrue(execution.get("errorStackTrace").asText().contains("IllegalStateException"));
        // Index 0 is the setHeader, so index 1 is the processor that threw; it carries the same
        // message as the whole execution.
        JsonNode thrower = execution.get("processors").get(1);
        assertEquals("FAILED", thrower.get("status").asText());
        assertEquals("boom", thrower.get("errorMessage").asText());

        // A failed split leaves no tracking behind for its sub-exchanges.
        context.createProducerTemplate().send("direct:failSplit", exchange -> exchange.getMessage().setBody("a,b"));
        assertEquals("FAILED", lastExecution().get("status").asText());
        // sharedCollector is a private static field, which is why get is called with null. Each
        // tracking map must be empty after the failed split. Map.of() equals any empty map, and
        // the field name is passed as the failure message.
        Field shared = CameleerHookInstaller.class.getDeclaredField("sharedCollector");
        shared.setAccessible(true);
        for (String tracking : new String[] {"processorStacks", "activeSplits", "splitSubExchanges"}) {
            Field field = ExecutionCollector.class.getDeclaredField(tracking);
            field.setAccessible(true);
            assertEquals(Map.of(), field.get(shared.get(null)), tracking);
        }
    }

    @Test
    void inputCaptureTruncatesAndMasks() throws Exception {
        // INPUT mode with maxSize 5 means bodies are cut to 5 characters and nothing is captured
        // after processing.
        setConfig("cameleer.payload.capture", "INPUT", "cameleer.payload.maxSize", "5");
        startContext(mainRoutes()).createProducerTemplate().sendBodyAndHeaders(
                "direct:start", "abcdefghij", Map.of("Authorization", "secret", "cookie", "session"));

        JsonNode execution = lastExecution();
        // "abcdefghij" keeps its first 5 characters, "abcde", followed by the truncation marker.
        assertEquals("abcde...[truncated]", execution.at("/inputSnapshot/body").asText());
        assertEquals("***MASKED***", execution.at("/inputSnapshot/headers/Authorization").asText());
        // The lowercase "cookie" header is masked as well, so header names are matched regardless
        // of case.
        assertEquals("***MASKED***", execution.at("/inputSnapshot/headers/cookie").asText());
        // In INPUT mode the execution has no output snapshot, and each processor has no output
        // body or headers.
        assertNull(execution.get("outputSnapshot"));
        JsonNode first = execution.get("processors").get(0);
        assertEquals("abcde...[truncated]", first.get("inputBody").asText());
        assertNull(first.get("outputBody"));
        assertNull(first.get("outputHeaders"));
    }

    @Test
    void nestedSplitIterationsCarryIndexAndDepth() throws Exception {
        // The input "a,b\nc" splits on newline into "a,b" and "c", giving two outer iterations.
        // Each inner split then cuts on commas, so the first inner split sees "a" and "b".
        startContext(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:split").routeId("split")
                    .split(body().tokenize("\n"))
                        .split(body().tokenize(","))
                            .log("${body}")
                        .end()
                    .end();
            }
        }).createProducerTemplate().sendBody("direct:split", "a,b\nc");

        // The outer split is depth 1. Its children are one splitIteration node per part, each with
        // its index and the total size 2.
        JsonNode outer = lastExecution().get("processors").get(0);
        assertEquals("split", outer.get("processorType").asText());
        assertEquals(1, outer.get("splitDepth").asInt());
        JsonNode iterations = outer.get("children");
        assertEquals(2, iterations.size());
        for (int i = 0; i < 2; i++) {
            JsonNode iteration = iterations.get(i);
            assertEquals("splitIteration", iteration.get("processorType").asText());
            assertEquals(i, iteration.get("splitIndex").asInt());
            assertEquals(2, iteration.get("splitSize").asInt());
            assertEquals("COMPLETED", iteration.get("status").asText());
        }

        // The inner split is the first child of outer iteration 0 and has depth 2. Its iterations
        // keep depth 2, and the log under iteration 1 received "b".
        JsonNode inner = iterations.get(0).get("children").get(0);
        assertEquals("split", inner.get("processorType").asText());
        assertEquals(2, inner.get("splitDepth").asInt());
        JsonNode innerIterations = inner.get("children");
        assertEquals(2, innerIterations.size());
        assertEquals(2, innerIterations.get(1).get("splitDepth").asInt());
        assertEquals("b", innerIterations.get(1).get("children").get(0).get("inputBody").asText());
    }

    @Test
    void tracingOffExportsExchangesWithoutProcessors() throws Exception {
        // With tracing off, the interceptor is never installed, as its startup message is absent.
        // Exchanges are still exported, with an empty processors array.
        setConfig("cameleer.processor.tracing", "false");
        startContext(mainRoutes()).createProducerTemplate().sendBody("direct:start", "hello");

        assertFalse(output().contains("InterceptStrategy installed"));
        JsonNode execution = lastExecution();
        assertEquals("COMPLETED", execution.get("status").asText());
        assertEquals(0, execution.get("processors").size());
    }

    @Test
    void metricsBridgePrintsRouteCounters() throws Exception {
        // With an interval of 1 second, the loop waits up to 50 × 100 ms = 5 s for the marker to
        // appear. If the marker never appears, indexOf returns -1 and substring throws, which
        // fails the test.
        setConfig("cameleer.metrics.interval", "1");
        startContext(mainRoutes()).createProducerTemplate().sendBody("direct:start", "hello");

        for (int i = 0; i < 50 && !output().contains("TALNOFEN_METRICS:"); i++) {
            Thread.sleep(100);
        }
        String metrics = output().substring(output().indexOf("TALNOFEN_METRICS:"));
        assertTrue(metrics.contains("\"routeId\":\"main\""), metrics);
        assertTrue(metrics.contains("\"exchangesCompleted\":1"), metrics);
    }
}
