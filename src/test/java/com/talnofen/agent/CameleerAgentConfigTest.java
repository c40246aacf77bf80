/*
 * Checks how CameleerAgentConfig turns raw settings into typed values. It covers case-insensitive
 * and locale-independent enum parsing, fallbacks for values that cannot be parsed, and header
 * lists that are split but not trimmed.
 */
package com.talnofen.agent;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CameleerAgentConfigTest extends AgentTestSupport {

    private final CameleerAgentConfig config = CameleerAgentConfig.getInstance();

    @Test
    void parsesValuesAsItsCommentsDescribe() {
        // Each value is a case the parser must survive. "many" is not a number and falls back to
        // 4096. "-5" is kept as given, with no range check. "yes" does not switch the agent on.
        // The header list is split on commas only, so its second entry keeps the leading space.
        setConfig("cameleer.payload.capture", "input",
                "cameleer.payload.maxSize", "many",
                "cameleer.metrics.interval", "-5",
                "cameleer.enabled", "yes",
                "cameleer.payload.sensitiveHeaders", "Authorization, Cookie");

        assertEquals(CameleerAgentConfig.PayloadCaptureMode.INPUT, config.getPayloadCapture());
        assertEquals(4096, config.getPayloadMaxSize());
        assertEquals(-5, config.getMetricsIntervalSeconds());
        assertFalse(config.isEnabled());
        assertTrue(config.getSensitiveHeaders().contains(" Cookie"));
        assertFalse(config.getSensitiveHeaders().contains("Cookie"));
    }

    @Test
    void captureModeIgnoresLocaleAndFallsBackToBoth() {
        Locale locale = Locale.getDefault();
        try {
            // Under the Turkish locale, String.toUpperCase turns "i" into a dotted capital I, so
            // "input" would miss INPUT if the parser used the default locale. The finally block
            // restores the old locale so later tests are unaffected.
            Locale.setDefault(new Locale("tr", "TR"));
            setConfig("cameleer.payload.capture", "input");
            assertEquals(CameleerAgentConfig.PayloadCaptureMode.INPUT, config.getPayloadCapture());
        } finally {
            Locale.setDefault(locale);
        }
        // ALL names no capture mode, so parsing falls back to BOTH instead of failing.
        setConfig("cameleer.payload.capture", "ALL");
        assertEquals(CameleerAgentConfig.PayloadCaptureMode.BOTH, config.getPayloadCapture());
    }
}
