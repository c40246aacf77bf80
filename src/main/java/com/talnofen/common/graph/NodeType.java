package com.talnofen.common.graph;

/**
 * Types of nodes in a Camel route graph.
 * <p>
 * New constants belong in their category group. Renaming a constant changes its name(), which
 * anything storing or matching it relies on.
 */
public enum NodeType {
    // Endpoints
    ENDPOINT,

    // Processors
    PROCESSOR,

    // Content-Based Router
    EIP_CHOICE,
    EIP_WHEN,
    EIP_OTHERWISE,

    // Splitter/Aggregator
    EIP_SPLIT,
    EIP_MULTICAST,
    EIP_RECIPIENT_LIST,
    EIP_AGGREGATE,
    EIP_PIPELINE,

    // Filter
    EIP_FILTER,

    // Other EIPs
    EIP_THROTTLE,
    EIP_WIRE_TAP,
    EIP_ENRICH,
    EIP_POLL_ENRICH,
    EIP_DYNAMIC_ROUTER,
    EIP_ROUTING_SLIP,
    EIP_LOAD_BALANCE,
    EIP_CIRCUIT_BREAKER,
    EIP_DELAY,
    EIP_LOOP,
    EIP_IDEMPOTENT_CONSUMER,

    // Error Handling
    ERROR_HANDLER,
    ON_EXCEPTION,
    TRY_CATCH,
    DO_TRY,
    DO_CATCH,
    DO_FINALLY,

    // Transform
    BEAN,
    LOG,
    SET_HEADER,
    SET_BODY,
    TRANSFORM,
    MARSHAL,
    UNMARSHAL,

    // Routing
    TO,
    TO_DYNAMIC,
    DIRECT,
    SEDA,

    // Other
    UNKNOWN
}
