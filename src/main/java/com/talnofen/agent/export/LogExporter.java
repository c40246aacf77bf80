/*
 * Writes each route execution to standard output as indented JSON after a fixed
 * TALNOFEN_EXECUTION: marker, one println per execution, so the multi-line record follows the
 * marker directly.
 */
package com.talnofen.agent.export;

import com.talnofen.common.model.RouteExecution;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Exports route executions as pretty-printed JSON to stdout with prefix.
 */
public class LogExporter implements Exporter {

    private static final Logger LOG = LoggerFactory.getLogger(LogExporter.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .findAndRegisterModules()
        .enable(SerializationFeature.INDENT_OUTPUT);

    @Override
    public void export(RouteExecution routeExecution) {
        try {
            String json = MAPPER.writeValueAsString(routeExecution);
            System.out.println("TALNOFEN_EXECUTION: " + json);
        } catch (JsonProcessingException e) {
            // A serialization failure prints the message and stack trace to standard error and
            // drops that execution; nothing is thrown to the caller.
            System.err.println("Talnofen: Failed to serialize route execution: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
