/*
 * Checks the route diagrams the agent writes under tempDir/diagrams: one JSON graph per route
 * version in routeId/vN.json, plus a manifest.json listing each route's current version, file and
 * hash. The tests build the orders route and confirm its node types, edge order and labels. They
 * also check that traced processors point back to their diagram node ids. Other tests cover when a
 * new version is written and when old ones are pruned, how routes added or removed at runtime are
 * tracked, and the optional SVG drawn next to each version.
 */
package com.talnofen.agent.diagram;

import com.talnofen.agent.AgentTestSupport;
import com.talnofen.common.graph.NodeType;
import com.talnofen.common.graph.RouteEdge;
import com.talnofen.common.graph.RouteGraph;
import com.talnofen.common.graph.RouteNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RouteDiagramTest extends AgentTestSupport {

    /**
     * The route gives seven nodes in definition order: from, choice, when, seda, otherwise, the
     * "small" log and the final log.
     */
    private static RouteBuilder orders(String doneMessage) {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:orders").routeId("orders").description("Order intake")
                    .choice()
                        .when(body().contains("big"))
                            .to("seda:big")
                        .otherwise()
                            .log("small")
                    .end()
                    .log(doneMessage);
            }
        };
    }

    private Path diagrams() {
        return tempDir.resolve("diagrams");
    }

    /**
     * Version files are stored as routeId/v<version>.json, so read("orders", 1) loads
     * orders/v1.json.
     */
    private RouteGraph read(String routeId, int version) throws Exception {
        return RouteGraph.fromJson(Files.readString(diagrams().resolve(routeId + "/v" + version + ".json")));
    }

    private JsonNode manifestRoutes() throws Exception {
        return new ObjectMapper().readTree(diagrams().resolve("manifest.json").toFile()).get("routes");
    }

    @Test
    void writesGraphAndManifestAtStartAndMapsProcessors() throws Exception {
        startContext(orders("done")).createProducerTemplate().sendBody("direct:orders", "small one");

        RouteGraph graph = read("orders", 1);
        assertEquals("Order intake", graph.getDescription());
        assertEquals("direct:orders", graph.getRoot().getEndpointUri());
        assertEquals(NodeType.ENDPOINT, graph.getNodes().get(0).getType());
        // Nodes are listed depth first: the choice's branches come before the log that follows the
        // choice.
        assertEquals(List.of(NodeType.ENDPOINT, NodeType.EIP_CHOICE, NodeType.EIP_WHEN,
                NodeType.SEDA, NodeType.EIP_OTHERWISE, NodeType.LOG, NodeType.LOG),
                graph.getNodes().stream().map(RouteNode::getType).toList());
        // choice -> when (labelled), when -> seda, choice -> otherwise, choice -> next log
        assertEquals("node1>node2 node2>node3 node3>node4 node2>node5 node5>node6 node2>node7",
                String.join(" ", graph.getEdges().stream()
                        .map(e -> e.getSource() + ">" + e.getTarget()).toList()));
        // Edge index 1 is node2>node3, the choice-to-when edge; its label is copied from the when
        // node.
        RouteEdge toWhen = graph.getEdges().get(1);
        assertEquals(graph.getNodes().get(2).getLabel(), toWhen.getLabel());

        JsonNode route = manifestRoutes().get(0);
        assertEquals("orders", route.get("routeId").asText());
        assertEquals(1, route.get("version").asInt());
        assertEquals("orders/v1.json", route.get("file").asText());

        // The traced log in the otherwise branch points at its diagram node.
        JsonNode choice = lastExecution().get("processors").get(0);
        JsonNode smallLog = choice.get("children").get(0);
        assertEquals("log", smallLog.get("processorType").asText());
        assertEquals("node6", smallLog.get("diagramNodeId").asText());
        assertEquals("node2", choice.get("diagramNodeId").asText());
    }

    /**
     * Camel numbers generated processor ids across the JVM, so this route names its own: an
     * unchanged route then maps the same ids in every context.
     */
    private static RouteBuilder logger(String message) {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:logger").routeId("logger").log(message).id("logIt");
            }
        };
    }

    @Test
    void writesNewVersionOnlyWhenRouteChangesAndKeepsRetention() throws Exception {
        // Retention 1 keeps only the newest version file of each route.
        setConfig("cameleer.diagram.retention", "1");
        // Three contexts are started in turn. An identical route keeps the same hash and writes no
        // v2. Changing the log message writes v2, deletes v1 under retention 1, and updates the
        // manifest's version and hash.
        startContext(logger("one")).stop();
        String hash = manifestRoutes().get(0).get("hash").asText();

        startContext(logger("one")).stop();
        assertEquals(hash, manifestRoutes().get(0).get("hash").asText());
        assertFalse(Files.exists(diagrams().resolve("logger/v2.json")));

        startContext(logger("two")).stop();
        assertEquals(2, read("logger", 2).getVersion());
        assertFalse(Files.exists(diagrams().resolve("logger/v1.json")));
        assertEquals(2, manifestRoutes().get(0).get("version").asInt());
        assertFalse(hash.equals(manifestRoutes().get(0).get("hash").asText()));
    }

    @Test
    void followsRoutesAddedAndRemovedAtRuntime() throws Exception {
        startContext(orders("done"));
        // A route added to a running context gets its v1 file and manifest entry right away.
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:late").routeId("late").log("late");
            }
        });
        assertTrue(Files.exists(diagrams().resolve("late/v1.json")));
        assertEquals(2, manifestRoutes().size());

        // Removing a route deletes its whole directory and its manifest entry, unlike stopping the
        // context.
        context.getRouteController().stopRoute("late");
        context.removeRoute("late");
        assertFalse(Files.exists(diagrams().resolve("late")));
        assertEquals(1, manifestRoutes().size());

        // Stopping the context removes its routes, but their graphs stay.
        context.stop();
        assertTrue(Files.exists(diagrams().resolve("orders/v1.json")));
    }

    @Test
    void writesDebugSvgBesideEachVersion() throws Exception {
        // With debugSvg on, each version also gets an SVG. It draws one rect per node and one path
        // per edge: 7 nodes and 6 edges for the orders route.
        setConfig("cameleer.diagram.debugSvg", "true");
        startContext(orders("done"));

        String svg = Files.readString(diagrams().resolve("orders/v1.svg"));
        assertEquals(7, svg.split("<rect").length - 1);
        assertEquals(6, svg.split("<path").length - 1);
        assertTrue(svg.contains("seda:big"));
    }
}
