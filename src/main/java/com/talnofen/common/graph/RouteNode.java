/*
 * Holds a graph node's id, type and label, plus an endpoint uri for endpoint-like nodes. Fields
 * left null are omitted from its JSON.
 */
package com.talnofen.common.graph;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A node of a route graph: the route's input endpoint or one of its processor definitions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteNode {

    private String id;
    private NodeType type;
    private String label;
    /**
     * Set for endpoint-like nodes only.
     */
    private String endpointUri;

    /**
     * Used by RouteGraph.fromJson.
     */
    public RouteNode() {
    }

    /**
     * The uri is not part of the constructor and stays null until setEndpointUri is called.
     * RouteModelExtractor sets it on every node, as null for non-endpoint definitions.
     */
    public RouteNode(String id, NodeType type, String label) {
        this.id = id;
        this.type = type;
        this.label = label;
    }

    // Getters and setters

    public String getId() {
        return id;
    }

    public NodeType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getEndpointUri() {
        return endpointUri;
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }
}
