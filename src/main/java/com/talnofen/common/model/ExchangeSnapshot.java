/*
 * Holds an exchange's id, correlation id, body and headers as strings. Only the id is fixed at
 * construction; the rest are set later and left out of the JSON while null.
 */
package com.talnofen.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * The body and headers of an exchange at one point of its route.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExchangeSnapshot {

    private final String exchangeId;
    private String correlationId;
    private String body;
    private Map<String, String> headers;

    public ExchangeSnapshot(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    // Getters and setters

    public String getExchangeId() {
        return exchangeId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The map passed in is stored as given, not copied, so later changes to it show in this
     * snapshot.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
