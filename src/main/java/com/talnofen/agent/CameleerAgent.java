/*
 * Starts the agent before the application's main method. It reads the shared configuration and
 * stops early when the master switch is off. Otherwise it logs the effective settings and
 * registers a ByteBuddy transformer for concrete classes that have CamelContext as a supertype.
 * Only transformation errors are written to standard output.
 */
package com.talnofen.agent;

import com.talnofen.agent.instrumentation.CamelContextTransformer;
import com.talnofen.shaded.bytebuddy.agent.builder.AgentBuilder;
import com.talnofen.shaded.bytebuddy.matcher.ElementMatchers;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import java.lang.instrument.Instrumentation;

/**
 * Java Agent entry point.
 */
public class CameleerAgent {

    private static final Logger LOG = LoggerFactory.getLogger(CameleerAgent.class);

    /**
     * Premain method called before application main.
     *
     * @param agentArgs Agent arguments (currently unused)
     * @param inst Instrumentation instance
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        // The configuration singleton is built on first access, so its values come from the system
        // properties as they stand when premain runs.
        CameleerAgentConfig config = CameleerAgentConfig.getInstance();

        if (!config.isEnabled()) {
            LOG.info("Talnofen agent is disabled via configuration");
            // Returning here installs no transformer, so no Camel class is changed.
            return;
        }

        LOG.info("=== Talnofen Agent Starting ===");
        LOG.info("Payload capture: {}", config.getPayloadCapture());
        LOG.info("Processor tracing: {}", config.isProcessorTracing());
        LOG.info("Metrics enabled: {}", config.isMetricsEnabled());
        LOG.info("Diagram enabled: {}", config.isDiagramEnabled());
        LOG.info("Export type: {}", config.getExportType());

        // Install ByteBuddy agent
        new AgentBuilder.Default()
                // Only transform CamelContext implementations
                .type(ElementMatchers.hasSuperType(
                        ElementMatchers.named("org.apache.camel.CamelContext"))
                        .and(ElementMatchers.not(ElementMatchers.isInterface())))
                .transform(new CamelContextTransformer())
                .with(AgentBuilder.Listener.StreamWriting.toSystemOut().withErrorsOnly())
                .installOn(inst);

        LOG.info("=== Talnofen Agent Installed ===");
    }
}
