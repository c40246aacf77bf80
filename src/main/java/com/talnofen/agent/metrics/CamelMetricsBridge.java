/*
 * Periodically polls the Camel context's route and processor MBeans and logs one JSON snapshot per
 * poll. start creates a single daemon thread that runs collectAndLogMetrics at a fixed rate, and
 * stop shuts it down. toLong normalises the numeric attributes. The config and context are fixed
 * at construction, and the scheduler is the only state that changes.
 */
package com.talnofen.agent.metrics;

import com.talnofen.agent.CameleerAgentConfig;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.camel.CamelContext;

/**
 * Bridges Camel's JMX metrics to the agent's log output.
 * Periodically reads JMX MBeans and outputs counters/timers as TALNOFEN_METRICS: log lines.
 */
public class CamelMetricsBridge {

    private static final Logger LOG = LoggerFactory.getLogger(CamelMetricsBridge.class);
    /**
     * Unlike the exporters, INDENT_OUTPUT is not enabled here, so each snapshot is logged as a
     * single JSON line.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .findAndRegisterModules();

    private final CameleerAgentConfig config;
    private final CamelContext camelContext;
    private ScheduledExecutorService scheduler;

    public CamelMetricsBridge(CameleerAgentConfig config, CamelContext camelContext) {
        this.config = config;
        this.camelContext = camelContext;
    }

    public void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "talnofen-metrics");
            // Daemon, so the polling thread does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The interval is both the initial delay and the period: with 30 seconds, the first
        // snapshot comes 30 seconds after start and then every 30 seconds. Zero or negative values
        // make scheduleAtFixedRate throw. With one thread, runs never overlap.
        scheduler.scheduleAtFixedRate(this::collectAndLogMetrics,
            config.getMetricsIntervalSeconds(),
            config.getMetricsIntervalSeconds(),
            TimeUnit.SECONDS);
        LOG.info("Talnofen: Metrics bridge started (interval={}s)", config.getMetricsIntervalSeconds());
    }

    public void stop() {
        if (scheduler != null) {
            // shutdownNow interrupts a poll in progress and cancels later ones; the wait is capped
            // at 5 seconds, and an interrupted wait restores the interrupt flag for the caller.
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            LOG.info("Talnofen: Metrics bridge stopped");
        }
    }

    private void collectAndLogMetrics() {
        try {
            MBeanServer mbeanServer = camelContext.getManagementStrategy()
                .getManagementAgent().getMBeanServer();
            // If management is not available, that poll is skipped with only a debug message.
            if (mbeanServer == null) {
                LOG.debug("Talnofen: MBeanServer not available");
                return;
            }

            String contextName = camelContext.getManagementName();
            ObjectNode metricsRoot = MAPPER.createObjectNode();
            metricsRoot.put("type", "talnofen-metrics");
            metricsRoot.put("context", contextName);
            metricsRoot.put("timestamp", System.currentTimeMillis());

            // Route-level metrics
            ArrayNode routeMetrics = metricsRoot.putArray("routes");
            // Matches every route MBean of this context; an empty set gives an empty routes array,
            // not an error.
            Set<ObjectName> routeNames = mbeanServer.queryNames(
                new ObjectName("org.apache.camel:context=" + contextName + ",type=routes,name=*"),
                null);
            for (ObjectName routeName : routeNames) {
                ObjectNode routeNode = routeMetrics.addObject();
                // Any exception while reading an attribute aborts the whole snapshot, so nothing
                // is logged at info for that poll.
                routeNode.put("routeId", mbeanServer.getAttribute(routeName, "RouteId").toString());
                routeNode.put("state", mbeanServer.getAttribute(routeName, "State").toString());
                routeNode.put("exchangesCompleted", toLong(mbeanServer.getAttribute(routeName, "ExchangesCompleted")));
                routeNode.put("exchangesFailed", toLong(mbeanServer.getAttribute(routeName, "ExchangesFailed")));
                routeNode.put("exchangesTotal", toLong(mbeanServer.getAttribute(routeName, "ExchangesTotal")));
                routeNode.put("meanProcessingTime", toLong(mbeanServer.getAttribute(routeName, "MeanProcessingTime")));
                routeNode.put("minProcessingTime", toLong(mbeanServer.getAttribute(routeName, "MinProcessingTime")));
                routeNode.put("maxProcessingTime", toLong(mbeanServer.getAttribute(routeName, "MaxProcessingTime")));
            }

            // Processor-level metrics
            ArrayNode processorMetrics = metricsRoot.putArray("processors");
            Set<ObjectName> processorNames = mbeanServer.queryNames(
                new ObjectName("org.apache.camel:context=" + contextName + ",type=processors,name=*"),
                null);
            for (ObjectName procName : processorNames) {
                ObjectNode procNode = processorMetrics.addObject();
                procNode.put("processorId", mbeanServer.getAttribute(procName, "ProcessorId").toString());
                procNode.put("routeId", mbeanServer.getAttribute(procName, "RouteId").toString());
                procNode.put("exchangesCompleted", toLong(mbeanServer.getAttribute(procName, "ExchangesCompleted")));
                procNode.put("exchangesFailed", toLong(mbeanServer.getAttribute(procName, "ExchangesFailed")));
                procNode.put("meanProcessingTime", toLong(mbeanServer.getAttribute(procName, "MeanProcessingTime")));
            }

            // Output
            LOG.info("TALNOFEN_METRICS: {}", MAPPER.writeValueAsString(metricsRoot));

        } catch (Exception e) {
            // Catching here keeps the fixed-rate schedule alive, since an exception escaping a run
            // would cancel all later runs; debug level keeps repeated failures quiet.
            LOG.debug("Talnofen: Failed to collect metrics", e);
        }
    }

    /**
     * Returns the long value of any Number, truncating fractions (a mean of 12.7 becomes 12); null
     * and non-numeric values give 0.
     */
    private long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0;
    }
}
