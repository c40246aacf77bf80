/*
 * Builds a graph of nodes and edges from each Camel route definition and stores it through a
 * version manager. extractAndExport loops over the context's route definitions and calls
 * extractRoute for each. It writes each result with the configured retention and ends with a
 * single manifest write. extractRoute creates the root from the route input, then addBlock and
 * addNode recurse through the definitions, numbering nodes from the running node count and
 * recording definition-id-to-node mappings.
 */
package com.talnofen.agent.diagram;

import com.talnofen.agent.CameleerAgentConfig;
import com.talnofen.common.graph.NodeType;
import com.talnofen.common.graph.RouteEdge;
import com.talnofen.common.graph.RouteGraph;
import com.talnofen.common.graph.RouteNode;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.NamedNode;
import org.apache.camel.model.EndpointRequiredDefinition;
import org.apache.camel.model.FromDefinition;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.ToDynamicDefinition;

/**
 * Turns Camel route definitions into {@link RouteGraph}s and writes them through the
 * {@link RouteGraphVersionManager}.
 */
public class RouteModelExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(RouteModelExtractor.class);

    private final CameleerAgentConfig config;
    /**
     * Created once per extractor, so debugSvg is read from the configuration only at construction.
     */
    private final RouteGraphVersionManager versionManager;

    public RouteModelExtractor(CameleerAgentConfig config) {
        this.config = config;
        this.versionManager = new RouteGraphVersionManager(config.isDebugSvg());
    }

    public RouteGraphVersionManager getVersionManager() {
        return versionManager;
    }

    /**
     * Extracts every route definition of the context, writes each graph into the configured output
     * directory and then the manifest once. A context without a model gives no graphs.
     */
    public List<RouteGraph> extractAndExport(CamelContext camelContext) throws IOException {
        List<RouteGraph> graphs = new ArrayList<>();
        // A context that is not a ModelCamelContext gives no route definitions, so an empty list
        // is returned and nothing is written, not even the manifest.
        if (!(camelContext instanceof ModelCamelContext modelContext)) {
            return graphs;
        }
        Path outputDir = Paths.get(config.getDiagramOutputDir());
        Files.createDirectories(outputDir);
        for (RouteDefinition routeDef : modelContext.getRouteDefinitions()) {
            RouteGraph graph = extractRoute(routeDef);
            RouteGraphVersionManager.WriteResult result = versionManager.writeVersionedGraph(
                    graph, outputDir, config.getDiagramRetention());
            LOG.debug("Talnofen: Route graph {} hash={} new={}", graph.getRouteId(),
                    result.getHash(), result.isNewVersion());
            graphs.add(graph);
        }
        // Written after the loop so it lists every version just written. It covers all route
        // folders in the output directory, including those of routes not in this context.
        versionManager.writeManifest(outputDir);
        return graphs;
    }

    /**
     * The root is the route's input endpoint. Definitions are walked in order and depth first, and
     * node ids are given in walk order, so an unchanged route gives the same graph again.
     */
    public RouteGraph extractRoute(RouteDefinition routeDef) {
        RouteGraph graph = new RouteGraph(routeDef.getRouteId());
        graph.setDescription(routeDef.getDescription());

        FromDefinition input = routeDef.getInput();
        // Node ids come from the node count, so the root, added first, is node1.
        RouteNode root = new RouteNode(nextNodeId(graph), NodeType.ENDPOINT, input.getLabel());
        root.setEndpointUri(input.getEndpointUri());
        graph.setRoot(root);
        graph.addNode(root);

        addBlock(graph, root.getId(), routeDef.getOutputs());
        return graph;
    }

    /**
     * The holder links to the first definition of the block, and each definition to the next.
     */
    private void addBlock(RouteGraph graph, String holderId, List<? extends NamedNode> block) {
        String previousId = holderId;
        for (NamedNode definition : block) {
            // Each call returns the id of the node it added, which becomes the source of the next
            // edge; the contents of a nested block do not extend this chain.
            previousId = addNode(graph, previousId, definition);
        }
    }

    private String addNode(RouteGraph graph, String fromId, NamedNode definition) {
        String endpointUri = endpointUri(definition);
        NodeType type = nodeType(definition.getShortName(), endpointUri);
        // The id is taken before any child is added, so a parent always has a lower number than
        // its children: a node4 split whose body holds one log gives that log node5.
        RouteNode node = new RouteNode(nextNodeId(graph), type, definition.getLabel());
        node.setEndpointUri(endpointUri);
        graph.addNode(node);

        boolean branch = type == NodeType.EIP_WHEN || type == NodeType.EIP_OTHERWISE;
        // Only edges into when and otherwise nodes carry a label, the branch definition's own. All
        // other edges get null, which RouteEdge leaves out of its JSON.
        graph.addEdge(new RouteEdge(fromId, node.getId(), branch ? definition.getLabel() : null));
        // Ids are the ones the intercept strategy reports for the processor at runtime.
        if (definition.getId() != null) {
            graph.addProcessorMapping(definition.getId(), node.getId());
        }

        // Choice (its when and otherwise clauses) and multicast hold branches, each linked from
        // the EIP; others hold one block.
        if (type == NodeType.EIP_CHOICE || type == NodeType.EIP_MULTICAST) {
            // Each child is linked directly from this node and the ids the calls return are
            // dropped. A choice with a when and an otherwise therefore gives two edges out of the
            // choice, not a chain through them.
            definition.getChildren().forEach(child -> addNode(graph, node.getId(), child));
        } else {
            addBlock(graph, node.getId(), definition.getChildren());
        }
        // The node's own id is returned, not its last child's, so the next sibling is linked from
        // this EIP rather than from the end of its nested block.
        return node.getId();
    }

    private static String nextNodeId(RouteGraph graph) {
        // With three nodes in the graph the next id is node4; ids stay unique only because nodes
        // are added here and never removed.
        return "node" + (graph.getNodes().size() + 1);
    }

    private static String endpointUri(NamedNode definition) {
        // Endpoint-bound definitions and toD report their configured uri; everything else gets
        // null, which RouteNode leaves out of its JSON.
        if (definition instanceof EndpointRequiredDefinition endpoint) {
            return endpoint.getEndpointUri();
        }
        if (definition instanceof ToDynamicDefinition dynamic) {
            return dynamic.getUri();
        }
        return null;
    }

    private static NodeType nodeType(String shortName, String endpointUri) {
        return switch (shortName) {
            // A plain to is narrowed by uri prefix: direct:items gives DIRECT and seda:x gives
            // SEDA, while any other uri, or none, gives TO.
            case "to" -> endpointUri == null ? NodeType.TO
                    : endpointUri.startsWith("direct:") ? NodeType.DIRECT
                    : endpointUri.startsWith("seda:") ? NodeType.SEDA
                    : NodeType.TO;
            case "toD" -> NodeType.TO_DYNAMIC;
            case "choice" -> NodeType.EIP_CHOICE;
            case "when" -> NodeType.EIP_WHEN;
            case "otherwise" -> NodeType.EIP_OTHERWISE;
            case "split" -> NodeType.EIP_SPLIT;
            case "multicast" -> NodeType.EIP_MULTICAST;
            case "recipientList" -> NodeType.EIP_RECIPIENT_LIST;
            case "aggregate" -> NodeType.EIP_AGGREGATE;
            case "pipeline" -> NodeType.EIP_PIPELINE;
            case "filter" -> NodeType.EIP_FILTER;
            case "throttle" -> NodeType.EIP_THROTTLE;
            case "wireTap" -> NodeType.EIP_WIRE_TAP;
            case "enrich" -> NodeType.EIP_ENRICH;
            case "pollEnrich" -> NodeType.EIP_POLL_ENRICH;
            case "dynamicRouter" -> NodeType.EIP_DYNAMIC_ROUTER;
            case "routingSlip" -> NodeType.EIP_ROUTING_SLIP;
            case "loadBalance" -> NodeType.EIP_LOAD_BALANCE;
            case "circuitBreaker" -> NodeType.EIP_CIRCUIT_BREAKER;
            case "delay" -> NodeType.EIP_DELAY;
            case "loop" -> NodeType.EIP_LOOP;
            case "idempotentConsumer" -> NodeType.EIP_IDEMPOTENT_CONSUMER;
            case "onException" -> NodeType.ON_EXCEPTION;
            case "doTry" -> NodeType.DO_TRY;
            case "doCatch" -> NodeType.DO_CATCH;
            case "doFinally" -> NodeType.DO_FINALLY;
            case "bean" -> NodeType.BEAN;
            case "log" -> NodeType.LOG;
            case "setHeader" -> NodeType.SET_HEADER;
            case "setBody" -> NodeType.SET_BODY;
            case "transform" -> NodeType.TRANSFORM;
            case "marshal" -> NodeType.MARSHAL;
            case "unmarshal" -> NodeType.UNMARSHAL;
            case "process" -> NodeType.PROCESSOR;
            // Short names not listed, such as convertBodyTo or throwException, become UNKNOWN.
            default -> NodeType.UNKNOWN;
        };
    }
}
