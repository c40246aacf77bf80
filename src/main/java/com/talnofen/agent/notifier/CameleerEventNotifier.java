/*
 * Routes Camel context events to the agent: exchange created, completed and failed events go to
 * the collector, endpoint send events are logged at trace level, and route start and stop events
 * are logged. When a route is added, its graph is extracted and written as a versioned file with a
 * refreshed manifest. When a route is removed outside a context shutdown, its stored versions are
 * deleted. A stopping context stops the metrics bridge. The graph and metrics steps only run once
 * their setters have been called; before that they are skipped by null checks.
 */
package com.talnofen.agent.notifier;

import com.talnofen.agent.CameleerAgentConfig;
import com.talnofen.agent.collector.ExecutionCollector;
import com.talnofen.agent.diagram.RouteGraphVersionManager;
import com.talnofen.agent.diagram.RouteModelExtractor;
import com.talnofen.agent.metrics.CamelMetricsBridge;
import com.talnofen.common.graph.RouteGraph;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.camel.CamelContext;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.CamelEvent;
import org.apache.camel.support.EventNotifierSupport;

/**
 * CamelContext-level EventNotifier that captures route lifecycle and exchange events.
 * <p>
 * Uses {@code setIgnoreXxxEvents(false)} to ensure route/context events are not filtered
 * out by the default {@code EventNotifierSupport} filtering lifecycle.
 */
public class CameleerEventNotifier extends EventNotifierSupport {

    private static final Logger LOG = LoggerFactory.getLogger(CameleerEventNotifier.class);

    /**
     * Required sink for exchange lifecycle callbacks; notify calls it without a null check.
     */
    private final ExecutionCollector collector;
    /**
     * Set together with config by setRouteModelExtractor; while either is null, no graph is
     * extracted.
     */
    private RouteModelExtractor extractor;
    private CameleerAgentConfig config;
    /**
     * Optional; only used when the context begins stopping.
     */
    private CamelMetricsBridge metricsBridge;

    public CameleerEventNotifier(ExecutionCollector collector) {
        this.collector = collector;
        setIgnoreCamelContextEvents(false);
        setIgnoreRouteEvents(false);
        setIgnoreExchangeEvents(false);
    }

    /**
     * Set the route model extractor and config for graph extraction at route add time.
     */
    public void setRouteModelExtractor(RouteModelExtractor extractor, CameleerAgentConfig config) {
        this.extractor = extractor;
        this.config = config;
    }

    /**
     * Set the metrics bridge for shutdown cleanup.
     */
    public void setMetricsBridge(CamelMetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    @Override
    public void notify(CamelEvent event) throws Exception {
        // Each event matches at most one branch, and event types not listed fall through without
        // any action.
        if (event instanceof CamelEvent.ExchangeCreatedEvent e) {
            collector.onExchangeCreated(e.getExchange());
        } else if (event instanceof CamelEvent.ExchangeCompletedEvent e) {
            collector.onExchangeCompleted(e.getExchange());
        } else if (event instanceof CamelEvent.ExchangeFailedEvent e) {
            collector.onExchangeFailed(e.getExchange());
        } else if (event instanceof CamelEvent.ExchangeSendingEvent e) {
            LOG.trace("Exchange sending to: {}", e.getEndpoint().getEndpointUri());
        } else if (event instanceof CamelEvent.ExchangeSentEvent e) {
            LOG.trace("Exchange sent to: {} ({}ms)",
                    e.getEndpoint().getEndpointUri(), e.getTimeTaken());
        } else if (event instanceof CamelEvent.RouteStartedEvent e) {
            LOG.info("Talnofen: Route started: {}", e.getRoute().getRouteId());
        } else if (event instanceof CamelEvent.RouteStoppedEvent e) {
            LOG.info("Talnofen: Route stopped: {}", e.getRoute().getRouteId());
        } else if (event instanceof CamelEvent.RouteAddedEvent e) {
            String routeId = e.getRoute().getRouteId();
            LOG.info("Talnofen: Route added: {}", routeId);
            // Uses the route's own context so its definition can be looked up by id.
            reExtractRoute(e.getRoute().getCamelContext(), routeId);
        } else if (event instanceof CamelEvent.RouteRemovedEvent e) {
            String routeId = e.getRoute().getRouteId();
            LOG.info("Talnofen: Route removed: {}", routeId);
            // A context that shuts down removes all its routes: their stored graphs stay.
            if (!e.getRoute().getCamelContext().isStopping()) {
                deleteRouteGraph(routeId);
            }
        } else if (event instanceof CamelEvent.CamelContextStoppingEvent) {
            LOG.info("Talnofen: Context stopping, cleaning up agent resources");
            // Stays null unless setMetricsBridge was called, in which case shutdown does nothing
            // here.
            if (metricsBridge != null) {
                metricsBridge.stop();
            }
        }
    }

    private void reExtractRoute(CamelContext camelContext, String routeId) {
        // Skips all file output when graphs are disabled or the notifier was never given an
        // extractor and config.
        if (extractor == null || config == null || !config.isDiagramEnabled()) {
            return;
        }
        try {
            // Route definitions are only available from a ModelCamelContext; for other contexts
            // nothing is written.
            if (camelContext instanceof ModelCamelContext modelContext) {
                RouteDefinition routeDef = modelContext.getRouteDefinition(routeId);
                // No definition for the id means no graph and no log line.
                if (routeDef != null) {
                    RouteGraph graph = extractor.extractRoute(routeDef);
                    // Write directly to output dir using version manager
                    Path outputDir = Paths.get(config.getDiagramOutputDir());
                    // Does nothing if the directory already exists, and creates missing parent
                    // directories otherwise.
                    Files.createDirectories(outputDir);
                    // The retention setting is passed to the version manager; the result reports
                    // the graph hash and whether a new version was stored.
                    RouteGraphVersionManager.WriteResult result =
                            extractor.getVersionManager().writeVersionedGraph(
                                    graph, outputDir, config.getDiagramRetention());
                    // The manifest is rewritten only after the versioned write has returned, so it
                    // is produced after the new file exists.
                    extractor.getVersionManager().writeManifest(outputDir);
                    System.out.println("Talnofen: Re-extracted route graph for route: " + routeId
                            + " (hash=" + result.getHash()
                            + ", new=" + result.isNewVersion() + ")");
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so an extraction error never propagates out
            // of notify or affects route addition.
            LOG.warn("Talnofen: Failed to re-extract route graph for: {}", routeId, e);
        }
    }

    private void deleteRouteGraph(String routeId) {
        // Checks only config; the extractor is then used without its own null check.
        if (config == null || !config.isDiagramEnabled()) {
            return;
        }
        try {
            Path outputDir = Paths.get(config.getDiagramOutputDir());
            // Removes every stored version for the route, then rewrites the manifest in the same
            // directory.
            extractor.getVersionManager().deleteAllVersions(routeId, outputDir);
            extractor.getVersionManager().writeManifest(outputDir);
            System.out.println("Talnofen: Deleted all route graph versions for removed route: " + routeId);
        } catch (IOException e) {
            // Only IOException is caught here; any other exception from the version manager
            // propagates out of notify.
            LOG.warn("Talnofen: Failed to delete route graph for: {}", routeId, e);
        }
    }

    /**
     * Returns true for every event, so all filtering happens in the instanceof chain in notify.
     */
    @Override
    public boolean isEnabled(CamelEvent event) {
        // Accept all event types
        return true;
    }
}
