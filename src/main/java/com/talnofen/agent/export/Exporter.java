/*
 * A one-method sink implemented by whatever consumes completed RouteExecution records.
 */
package com.talnofen.agent.export;

import com.talnofen.common.model.RouteExecution;

/**
 * Receives each finished route execution.
 */
public interface Exporter {

    void export(RouteExecution routeExecution);
}
