/*
 * Holds one route as nodes, edges, a root node and a mapping from processor ids to node ids,
 * together with metadata. JSON in both directions goes through a single shared Jackson mapper, and
 * fields that are null are left out of the output.
 */
package com.talnofen.common.graph;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph representing a Camel route.
 * Contains nodes, edges, and the root node.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteGraph {

    /**
     * Shared by all instances; findAndRegisterModules adds any Jackson modules found on the
     * classpath, which Instant needs to serialize.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private String routeId;
    private String description;
    private Instant extractedAt;
    private int version;
    private RouteNode root;
    /**
     * Starts empty so addNode, addEdge and addProcessorMapping work on a new instance.
     */
    private List<RouteNode> nodes = new ArrayList<>();
    private List<RouteEdge> edges = new ArrayList<>();
    /**
     * Key is the processor id and value is the node id; a repeated processor id replaces the
     * earlier node id.
     */
    private Map<String, String> processorNodeMapping = new HashMap<>();

    /**
     * Used by Jackson; routeId and extractedAt stay null and version stays 0 unless the JSON sets
     * them.
     */
    public RouteGraph() {
    }

    /**
     * Stamps the current time and starts the version at 1.
     */
    public RouteGraph(String routeId) {
        this.routeId = routeId;
        this.extractedAt = Instant.now();
        this.version = 1;
    }

    public void addNode(RouteNode node) {
        nodes.add(node);
    }

    public void addEdge(RouteEdge edge) {
        edges.add(edge);
    }

    /**
     * Serialize this graph to JSON.
     */
    public String toJson() throws JsonProcessingException {
        // Because of NON_NULL, a graph without a description or root produces JSON with no such
        // keys.
        return MAPPER.writeValueAsString(this);
    }

    /**
     * Deserialize a RouteGraph from JSON.
     */
    public static RouteGraph fromJson(String json) throws JsonProcessingException {
        // Values absent from the JSON keep their defaults, for example version 0 and an empty edge
        // list.
        return MAPPER.readValue(json, RouteGraph.class);
    }

    // Getters and setters

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Instant getExtractedAt() {
        return extractedAt;
    }

    public void setExtractedAt(Instant extractedAt) {
        this.extractedAt = extractedAt;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public RouteNode getRoot() {
        return root;
    }

    public void setRoot(RouteNode root) {
        this.root = root;
    }

    public List<RouteNode> getNodes() {
        // Returns the live list, so changes made through it alter this graph.
        return nodes;
    }

    public void setNodes(List<RouteNode> nodes) {
        this.nodes = nodes;
    }

    public List<RouteEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<RouteEdge> edges) {
        this.edges = edges;
    }

    public Map<String, String> getProcessorNodeMapping() {
        return processorNodeMapping;
    }

    public void setProcessorNodeMapping(Map<String, String> processorNodeMapping) {
        this.processorNodeMapping = processorNodeMapping;
    }

    public void addProcessorMapping(String processorId, String nodeId) {
        this.processorNodeMapping.put(processorId, nodeId);
    }
}
