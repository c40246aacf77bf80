package com.talnofen.agent.instrumentation;

import com.talnofen.agent.CameleerAgentConfig;
import com.talnofen.agent.collector.ExecutionCollector;
import com.talnofen.agent.diagram.RouteModelExtractor;
import com.talnofen.agent.export.Exporter;
import com.talnofen.agent.export.HttpExporter;
import com.talnofen.agent.export.LogExporter;
import com.talnofen.agent.metrics.CamelMetricsBridge;
import com.talnofen.agent.notifier.CameleerEventNotifier;
import com.talnofen.agent.notifier.CameleerInterceptStrategy;
import com.talnofen.common.graph.RouteGraph;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import java.util.List;

import org.apache.camel.CamelContext;

/**
 * Installs Cameleer hooks into a CamelContext.
 * <p>
 * Called from {@link CamelContextAdvice#onEnter} BEFORE {@code context.start()},
 * so that the InterceptStrategy is registered before routes are initialized.
 * The EventNotifier and other hooks are installed from
 * {@link CamelContextAdvice#onExit} after the context has started.
 */
public class CameleerHookInstaller {

    private static final Logger LOG = LoggerFactory.getLogger(CameleerHookInstaller.class);
    /**
     * Set by preInstall and read by postInstall. Both must run on the same installer class, that
     * is, the same loader, or this stays null.
     */
    private static ExecutionCollector sharedCollector;

    /**
     * Called BEFORE context.start(). Installs InterceptStrategy so it's
     * registered before routes start.
     */
    public static void preInstall(Object contextObj) {
        // The parameter is Object because the advice cannot name CamelContext. The cast resolves
        // CamelContext through the bridge loader's parent.
        CamelContext camelContext = (CamelContext) contextObj;
        System.out.println("=== Talnofen: Pre-installing hooks for context '"
            + camelContext.getName() + "' ===");

        CameleerAgentConfig config = CameleerAgentConfig.getInstance();
        Exporter exporter = "HTTP".equalsIgnoreCase(config.getExportType())
            ? new HttpExporter(config.getExportEndpoint())
            : new LogExporter();
        // Each call replaces any earlier collector.
        sharedCollector = new ExecutionCollector(config, exporter);

        // With tracing off, the collector receives only what the event notifier reports.
        if (config.isProcessorTracing()) {
            CameleerInterceptStrategy interceptStrategy =
                new CameleerInterceptStrategy(sharedCollector);
            camelContext.getCamelContextExtension().addInterceptStrategy(interceptStrategy);
            System.out.println("Talnofen: InterceptStrategy installed (pre-start)");
        }
    }

    /**
     * Called AFTER context.start(). Installs EventNotifier, runs route extraction
     * and starts metrics bridge.
     */
    public static void postInstall(Object contextObj) {
        CamelContext camelContext = (CamelContext) contextObj;
        CameleerAgentConfig config = CameleerAgentConfig.getInstance();

        // EventNotifier — added at runtime via ManagementStrategy
        CameleerEventNotifier eventNotifier = new CameleerEventNotifier(sharedCollector);
        // Added after start, so the context lifecycle will not start it. A start failure is only
        // logged, and installation continues.
        camelContext.getManagementStrategy().addEventNotifier(eventNotifier);
        // Manually start the EventNotifier since context is already started
        try {
            eventNotifier.start();
        } catch (Exception e) {
            System.err.println("Talnofen: Failed to start EventNotifier: " + e.getMessage());
        }
        System.out.println("Talnofen: EventNotifier installed");

        // Route model extraction and diagram export
        if (config.isDiagramEnabled()) {
            try {
                RouteModelExtractor extractor = new RouteModelExtractor(config);
                List<RouteGraph> graphs = extractor.extractAndExport(camelContext);
                // The notifier receives the extractor only if extraction succeeded. An exception
                // leaves it without one.
                eventNotifier.setRouteModelExtractor(extractor, config);

                for (RouteGraph graph : graphs) {
                    // Routes with an empty processor mapping register nothing.
                    if (!graph.getProcessorNodeMapping().isEmpty()) {
                        sharedCollector.registerRouteMapping(
                            graph.getRouteId(), graph.getProcessorNodeMapping());
                    }
                }
                System.out.println("Talnofen: Route diagrams extracted (" + graphs.size()
                    + " routes, mappings registered)");
            } catch (Exception e) {
                System.err.println("Talnofen: Failed to extract route diagrams: " + e.getMessage());
            }
        }

        // Metrics bridge
        if (config.isMetricsEnabled()) {
            // Its daemon thread keeps running. No stop call is made here.
            CamelMetricsBridge metricsBridge = new CamelMetricsBridge(config, camelContext);
            metricsBridge.start();
            eventNotifier.setMetricsBridge(metricsBridge);
            System.out.println("Talnofen: Metrics bridge started");
        }

        System.out.println("=== Talnofen: All hooks installed for context '"
            + camelContext.getName() + "' ===");
    }
}
