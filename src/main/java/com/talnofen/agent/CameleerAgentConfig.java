/*
 * Holds the agent settings read from cameleer.* system properties in one shared instance. The
 * constructor calls reload, which sets every field through three helpers; each helper falls back
 * to a default when its property is absent. Getters return the stored values. Calling reload again
 * re-reads the properties into the same instance.
 */
package com.talnofen.agent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Configuration for the Talnofen agent.
 * Loads from system properties with -Dcameleer.* prefix.
 */
public class CameleerAgentConfig {

    /**
     * Created during class initialization, so properties set before the first getInstance call are
     * the ones seen.
     */
    private static final CameleerAgentConfig INSTANCE = new CameleerAgentConfig();

    public enum PayloadCaptureMode {
        NONE, INPUT, OUTPUT, BOTH
    }

    // Master switch
    private boolean enabled;

    // Payload capture
    private PayloadCaptureMode payloadCapture;
    /**
     * Number of characters kept from a captured body; a longer body is cut to this length and
     * given a truncation marker.
     */
    private int payloadMaxSize;
    /**
     * Raw comma-split names; captured headers whose names equal one of them, ignoring case, have
     * their values masked.
     */
    private Set<String> sensitiveHeaders;

    // Processor tracing
    private boolean processorTracing;

    // Metrics
    private boolean metricsEnabled;
    private int metricsIntervalSeconds;

    // Diagram
    private boolean diagramEnabled;
    private String diagramOutputDir;
    private boolean debugSvg;
    private int diagramRetention;

    // Export
    private String exportType;
    private String exportEndpoint;

    /**
     * Private, so getInstance is the only way to obtain a configuration.
     */
    private CameleerAgentConfig() {
        reload();
    }

    /**
     * Reload configuration from system properties.
     */
    public void reload() {
        enabled = getBoolProp("cameleer.enabled", true);
        // Matching is case-insensitive, so "input" becomes INPUT. A value that names no constant
        // gives BOTH.
        try {
            payloadCapture = PayloadCaptureMode.valueOf(
                    getStringProp("cameleer.payload.capture", "BOTH").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            payloadCapture = PayloadCaptureMode.BOTH;
        }
        payloadMaxSize = getIntProp("cameleer.payload.maxSize", 4096);

        String headers = getStringProp("cameleer.payload.sensitiveHeaders",
                "Authorization,Cookie");
        // Entries are not trimmed, so "Authorization, Cookie" yields " Cookie" with a leading
        // space. PayloadCapture ignores the case of names, not their spaces.
        sensitiveHeaders = new HashSet<>(Arrays.asList(headers.split(",")));

        processorTracing = getBoolProp("cameleer.processor.tracing", true);

        metricsEnabled = getBoolProp("cameleer.metrics.enabled", true);
        // Interval in seconds, 60 by default; a non-numeric value also gives 60.
        metricsIntervalSeconds = getIntProp("cameleer.metrics.interval", 60);

        diagramEnabled = getBoolProp("cameleer.diagram.enabled", true);
        diagramOutputDir = getStringProp("cameleer.diagram.outputDir", "./cameleer-diagrams");
        debugSvg = getBoolProp("cameleer.diagram.debugSvg", false);
        diagramRetention = getIntProp("cameleer.diagram.retention", 0);

        exportType = getStringProp("cameleer.export.type", "LOG");
        exportEndpoint = getStringProp("cameleer.export.endpoint", "http://localhost:8080/executions");
    }

    /**
     * Get the singleton instance.
     */
    public static CameleerAgentConfig getInstance() {
        return INSTANCE;
    }

    private static String getStringProp(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value != null ? value : defaultValue;
    }

    private static boolean getBoolProp(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        // Boolean.parseBoolean yields true only for "true" in any case, so a set but malformed
        // value such as "yes" gives false, not the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * For example, "4k" for cameleer.payload.maxSize fails to parse and gives 4096, while a
     * negative number is kept as given.
     */
    private static int getIntProp(String key, int defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    // Getters

    public boolean isEnabled() {
        return enabled;
    }

    public PayloadCaptureMode getPayloadCapture() {
        return payloadCapture;
    }

    public int getPayloadMaxSize() {
        return payloadMaxSize;
    }

    public Set<String> getSensitiveHeaders() {
        // Returns the stored set itself, so a caller's changes affect later masking until the next
        // reload replaces it.
        return sensitiveHeaders;
    }

    public boolean isProcessorTracing() {
        return processorTracing;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public int getMetricsIntervalSeconds() {
        return metricsIntervalSeconds;
    }

    public boolean isDiagramEnabled() {
        return diagramEnabled;
    }

    public String getDiagramOutputDir() {
        return diagramOutputDir;
    }

    public boolean isDebugSvg() {
        return debugSvg;
    }

    public int getDiagramRetention() {
        return diagramRetention;
    }

    public String getExportType() {
        return exportType;
    }

    public String getExportEndpoint() {
        return exportEndpoint;
    }
}
