/*
 * Holds one directed link of a route graph as source and target node ids, plus an optional branch
 * label. Null fields, such as the label of a plain edge, are dropped from its JSON.
 */
package com.talnofen.common.graph;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A directed edge between two nodes of a route graph, by node id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteEdge {

    private String source;
    private String target;
    /**
     * The branch's label for an edge into a when or otherwise node, else null.
     */
    private String label;

    /**
     * Used by RouteGraph.fromJson.
     */
    public RouteEdge() {
    }

    /**
     * RouteModelExtractor passes ids of nodes it has already added to the same graph.
     */
    public RouteEdge(String source, String target, String label) {
        this.source = source;
        this.target = target;
        this.label = label;
    }

    // Getters

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }
}
