package com.talnofen.agent.collector;

import com.talnofen.agent.CameleerAgentConfig;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.Message;

/**
 * Captures payload data from Camel exchanges.
 */
public class PayloadCapture {

    private static final Logger LOG = LoggerFactory.getLogger(PayloadCapture.class);

    private final CameleerAgentConfig config;

    public PayloadCapture(CameleerAgentConfig config) {
        this.config = config;
    }

    /**
     * Capture the message body from an exchange.
     * Always converts to String and truncates to configured max size.
     *
     * @param exchange the Camel exchange
     * @return the captured body string, or null if body is null
     */
    public String captureBody(Exchange exchange) {
        try {
            Message message = exchange.getMessage();
            Object body = message.getBody();

            // A null body gives null, unlike a failed capture, which gives "[capture-error: ...]"
            // text.
            if (body == null) {
                return null;
            }

            // Try to get as String using Camel's type converter
            String bodyStr = message.getBody(String.class);
            // A body the type converter cannot turn into a String is shown as class name @ hex
            // hash code.
            if (bodyStr == null) {
                // Conversion failed, return type info
                return body.getClass().getName() + "@" + Integer.toHexString(body.hashCode());
            }

            // Check if body was a stream and needs restoration
            if (body instanceof InputStream || body instanceof Reader) {
                // Converting a stream reads it, so the body is replaced with the string so that
                // later processors can still read it.
                message.setBody(bodyStr);
            }

            // Truncate to max size
            int maxSize = config.getPayloadMaxSize();
            // Length is in chars. With maxSize 4096, a 5000-char body becomes its first 4096 chars
            // plus "...[truncated]". A negative maxSize makes substring throw, which is caught
            // below.
            if (bodyStr.length() <= maxSize) {
                return bodyStr;
            }

            return bodyStr.substring(0, maxSize) + "...[truncated]";
        } catch (Exception e) {
            LOG.trace("Failed to capture body", e);
            // Errors become text in place of the body, so the execution record is still built.
            return "[capture-error: " + e.getMessage() + "]";
        }
    }

    /**
     * Capture headers from an exchange message.
     * Sensitive headers (from config) are masked.
     *
     * @param exchange the Camel exchange
     * @return map of header key-value pairs
     */
    public Map<String, String> captureHeaders(Exchange exchange) {
        Map<String, String> result = new HashMap<>();
        Set<String> sensitive = config.getSensitiveHeaders();

        try {
            Map<String, Object> headers = exchange.getMessage().getHeaders();

            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                String key = entry.getKey();

                // Mask sensitive headers
                if (sensitive.stream().anyMatch(key::equalsIgnoreCase)) {
                    // Header names are matched against the configured names in any case.
                    result.put(key, "***MASKED***");
                    continue;
                }

                // Convert header value to String
                Object value = entry.getValue();
                // Null header values are kept as null entries.
                result.put(key, value != null ? value.toString() : null);
            }
        } catch (Exception e) {
            // On failure, the headers copied so far are still returned.
            LOG.trace("Failed to capture headers", e);
        }

        return result;
    }

    /**
     * Check if input payload capture is enabled.
     */
    public boolean shouldCaptureInput() {
        CameleerAgentConfig.PayloadCaptureMode mode = config.getPayloadCapture();
        return mode == CameleerAgentConfig.PayloadCaptureMode.INPUT
                || mode == CameleerAgentConfig.PayloadCaptureMode.BOTH;
    }

    /**
     * Check if output payload capture is enabled.
     */
    public boolean shouldCaptureOutput() {
        CameleerAgentConfig.PayloadCaptureMode mode = config.getPayloadCapture();
        return mode == CameleerAgentConfig.PayloadCaptureMode.OUTPUT
                || mode == CameleerAgentConfig.PayloadCaptureMode.BOTH;
    }
}
