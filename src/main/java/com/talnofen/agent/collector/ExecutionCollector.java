package com.talnofen.agent.collector;

import com.talnofen.agent.CameleerAgentConfig;
import com.talnofen.agent.export.Exporter;
import com.talnofen.common.model.ExchangeSnapshot;
import com.talnofen.common.model.ExecutionStatus;
import com.talnofen.common.model.ProcessorExecution;
import com.talnofen.common.model.RouteExecution;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.camel.Exchange;

/**
 * Collects route and processor execution data from Camel interceptors.
 * Builds the execution tree and exports completed executions.
 */
public class ExecutionCollector {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutionCollector.class);
    private static final String CORRELATION_HEADER = "X-Cameleer-CorrelationId";
    private static final String ROUTE_EXEC_PROPERTY = "CameleerRouteExecution";

    private final CameleerAgentConfig config;
    private final PayloadCapture payloadCapture;
    private final Exporter exporter;

    // Track in-flight executions per exchange
    private final Map<String, RouteExecution> activeExecutions = new ConcurrentHashMap<>();
    /**
     * One stack per exchange ID. The top entry is the innermost running processor, and each new
     * processor becomes its child. Start and complete calls are paired by order, not by processor
     * ID.
     */
    private final Map<String, Deque<ProcessorExecution>> processorStacks = new ConcurrentHashMap<>();

    // Track split iteration context: parent exchangeId -> current split processor
    private final Map<String, ProcessorExecution> activeSplits = new ConcurrentHashMap<>();

    // Track sub-exchange IDs per split so processorStacks can be cleaned up on completion
    private final Map<String, Set<String>> splitSubExchanges = new ConcurrentHashMap<>();

    // Route processor ID mappings: routeId -> (processorId -> diagramNodeId)
    private final Map<String, Map<String, String>> routeMappings = new ConcurrentHashMap<>();

    public ExecutionCollector(CameleerAgentConfig config, Exporter exporter) {
        this.config = config;
        this.payloadCapture = new PayloadCapture(config);
        this.exporter = exporter;
    }

    /**
     * Register processor-to-diagram-node mappings for a route.
     *
     * @param routeId the Camel route ID
     * @param mappings map of Camel processor ID to diagram node ID
     */
    public void registerRouteMapping(String routeId, Map<String, String> mappings) {
        // Replaces any earlier mapping for the route. The map is kept as passed in.
        routeMappings.put(routeId, mappings);
    }

    /**
     * Called when a new exchange is created (route starts).
     */
    public void onExchangeCreated(Exchange exchange) {
        String exchangeId = exchange.getExchangeId();
        String routeId = exchange.getFromRouteId();

        // Handle null route ID
        if (routeId == null) {
            routeId = "unknown";
        }

        // Get or generate correlation ID
        String correlationId = exchange.getMessage().getHeader(CORRELATION_HEADER, String.class);
        // Lookup order is the header, then Camel's CORRELATION_ID property, then a new UUID. Only
        // a generated ID is written back to the header, so later steps see the same value.
        if (correlationId == null) {
            correlationId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
        }
        if (correlationId == null) {
            correlationId = UUID.randomUUID().toString();
            exchange.getMessage().setHeader(CORRELATION_HEADER, correlationId);
        }

        // Create route execution
        RouteExecution routeExecution = new RouteExecution(routeId, exchangeId);
        routeExecution.setCorrelationId(correlationId);

        // Capture input snapshot
        if (payloadCapture.shouldCaptureInput()) {
            ExchangeSnapshot inputSnapshot = new ExchangeSnapshot(exchangeId);
            inputSnapshot.setCorrelationId(correlationId);
            inputSnapshot.setBody(payloadCapture.captureBody(exchange));
            inputSnapshot.setHeaders(payloadCapture.captureHeaders(exchange));
            routeExecution.setInputSnapshot(inputSnapshot);
        }

        // Store in exchange property for later retrieval
        exchange.setProperty(ROUTE_EXEC_PROPERTY, routeExecution);

        // Initialize processor stack
        processorStacks.put(exchangeId, new ConcurrentLinkedDeque<>());

        // Store for correlation
        activeExecutions.put(exchangeId, routeExecution);

        LOG.debug("Talnofen: Exchange created [{}] route={} correlationId={}", exchangeId, routeId, correlationId);
    }

    /**
     * Called when an exchange completes successfully.
     */
    public void onExchangeCompleted(Exchange exchange) {
        String exchangeId = exchange.getExchangeId();
        // Removing the entry before exporting means a second completed or failed call for the same
        // exchange finds null and exports nothing.
        RouteExecution routeExecution = activeExecutions.remove(exchangeId);
        processorStacks.remove(exchangeId);
        // Clean up any split tracking that wasn't cleaned up by processor completion
        activeSplits.remove(exchangeId);
        Set<String> subExIds = splitSubExchanges.remove(exchangeId);
        if (subExIds != null) {
            subExIds.forEach(processorStacks::remove);
        }

        if (routeExecution == null) {
            return;
        }

        routeExecution.complete();

        // Capture output snapshot
        if (payloadCapture.shouldCaptureOutput()) {
            ExchangeSnapshot outputSnapshot = new ExchangeSnapshot(exchangeId);
            outputSnapshot.setBody(payloadCapture.captureBody(exchange));
            outputSnapshot.setHeaders(payloadCapture.captureHeaders(exchange));
            routeExecution.setOutputSnapshot(outputSnapshot);
        }

        // Export
        exporter.export(routeExecution);

        LOG.debug("Talnofen: Exchange completed [{}] duration={}ms", exchangeId, routeExecution.getDurationMs());
    }

    /**
     * Called when an exchange fails.
     */
    public void onExchangeFailed(Exchange exchange) {
        String exchangeId = exchange.getExchangeId();
        RouteExecution routeExecution = activeExecutions.remove(exchangeId);
        processorStacks.remove(exchangeId);
        // Clean up any split tracking
        activeSplits.remove(exchangeId);
        Set<String> subExIds = splitSubExchanges.remove(exchangeId);
        if (subExIds != null) {
            subExIds.forEach(processorStacks::remove);
        }

        if (routeExecution == null) {
            return;
        }

        // With no exception on the exchange, the status is set to FAILED without error details.
        Exception exception = exchange.getException();
        if (exception != null) {
            routeExecution.fail(exception);
        } else {
            routeExecution.setStatus(ExecutionStatus.FAILED);
        }

        // Export
        exporter.export(routeExecution);

        LOG.debug("Talnofen: Exchange failed [{}] error={}", exchangeId,
                exception != null ? exception.getMessage() : "unknown");
    }

    /**
     * Called before processor execution.
     */
    public void onProcessorStart(Exchange exchange, String processorId, String processorType) {
        // Tracking depends on the exchange property, not on activeExecutions. An exchange without
        // it is ignored.
        RouteExecution routeExecution = (RouteExecution) exchange.getProperty(ROUTE_EXEC_PROPERTY);
        if (routeExecution == null) {
            return; // No active route execution
        }

        String exchangeId = exchange.getExchangeId();

        // Create processor execution
        ProcessorExecution processorExec = new ProcessorExecution(processorId, processorType);

        // Check for split iteration context
        Integer splitIndex = exchange.getProperty(Exchange.SPLIT_INDEX, Integer.class);
        Integer splitSize = exchange.getProperty(Exchange.SPLIT_SIZE, Integer.class);

        // The split size is copied as found and may be null even when an index is present.
        if (splitIndex != null) {
            processorExec.setSplitIndex(splitIndex);
            processorExec.setSplitSize(splitSize);
        }

        // Look up diagram node ID from route mapping
        String routeId = exchange.getFromRouteId();
        if (routeId != null) {
            Map<String, String> mapping = routeMappings.get(routeId);
            if (mapping != null) {
                // A processor ID absent from the mapping leaves the diagram node ID null.
                processorExec.setDiagramNodeId(mapping.get(processorId));
            }
        }

        // Capture input snapshot
        if (payloadCapture.shouldCaptureInput()) {
            processorExec.setInputBody(payloadCapture.captureBody(exchange));
            processorExec.setInputHeaders(payloadCapture.captureHeaders(exchange));
        }

        // Check for endpoint URI (for "to" processors)
        String toEndpoint = exchange.getProperty(Exchange.TO_ENDPOINT, String.class);
        if (toEndpoint != null) {
            processorExec.setEndpointUri(toEndpoint);
        }

        // Creates a stack for an exchange that has none yet. Such stacks for split sub-exchanges
        // are removed when the split or its exchange ends, through splitSubExchanges.
        Deque<ProcessorExecution> stack = processorStacks.computeIfAbsent(exchangeId,
                k -> new ConcurrentLinkedDeque<>());

        // If this is the first processor of a split iteration, create a wrapper
        if (splitIndex != null && stack.isEmpty()) {
            // Create a split iteration wrapper
            ProcessorExecution iterWrapper = new ProcessorExecution(
                    processorId + "-iter-" + splitIndex, "splitIteration");
            // The wrapper is created only for the first processor on an empty stack. For example,
            // processor "log1" at split index 2 gives the ID "log1-iter-2".
            iterWrapper.setSplitIndex(splitIndex);
            iterWrapper.setSplitSize(splitSize);

            // Find parent split by exchange relationship
            String parentExchangeId = findParentExchangeId(exchange);
            if (parentExchangeId != null) {
                ProcessorExecution parentSplit = activeSplits.get(parentExchangeId);
                if (parentSplit != null) {
                    parentSplit.addChild(iterWrapper);
                    // The wrapper takes the parent split's depth, or 1 when that depth is 0 or
                    // less.
                    iterWrapper.setSplitDepth(parentSplit.getSplitDepth() > 0 ? parentSplit.getSplitDepth() : 1);
                }
                // Track sub-exchange ID so processorStacks can be cleaned up on split completion
                splitSubExchanges.computeIfAbsent(parentExchangeId, k -> ConcurrentHashMap.newKeySet())
                        .add(exchangeId);
            }

            // The wrapper stays below the iteration's processors, so later processors on the same
            // sub-exchange nest under it. A wrapper still RUNNING is completed when its split
            // completes.
            stack.push(iterWrapper);
        }

        // Add to parent (top of stack) or route
        ProcessorExecution parent = stack.peek();
        if (parent != null) {
            parent.addChild(processorExec);
        } else {
            routeExecution.addProcessor(processorExec);
        }

        // Pushed after being attached, so processors started before this one completes become its
        // children.
        stack.push(processorExec);

        // Track split processor for nested split detection
        if ("split".equals(processorType)) {
            // Check if this is a nested split
            if (splitIndex != null) {
                // This is a split inside a split iteration - find parent by exchange relationship
                String parentExchangeId = findParentExchangeId(exchange);
                if (parentExchangeId != null) {
                    ProcessorExecution parentSplit = activeSplits.get(parentExchangeId);
                    if (parentSplit != null) {
                        // Nested depth is the parent depth plus one, for example 1 becomes 2.
                        processorExec.setSplitDepth(parentSplit.getSplitDepth() + 1);
                    } else {
                        // Fallback: couldn't find parent split, assume depth 2 for nested
                        processorExec.setSplitDepth(2);
                    }
                } else {
                    // No parent exchange relationship, assume depth 2 for nested
                    processorExec.setSplitDepth(2);
                }
            } else {
                processorExec.setSplitDepth(1);
            }
            // Keyed by the exchange running the split, so sub-exchanges can find it through
            // findParentExchangeId. A later split on the same exchange replaces the entry.
            activeSplits.put(exchangeId, processorExec);
        }

        LOG.trace("Talnofen: Processor start [{}] type={} exchange={}", processorId, processorType, exchangeId);
    }

    /**
     * Called after processor completes successfully.
     */
    public void onProcessorComplete(Exchange exchange, String processorId, long durationNanos) {
        String exchangeId = exchange.getExchangeId();
        Deque<ProcessorExecution> stack = processorStacks.get(exchangeId);

        // Completion after the exchange has finished, or with nothing started, is ignored.
        if (stack == null || stack.isEmpty()) {
            return; // No active processor on stack
        }

        // Pops the top entry whatever processorId was passed.
        ProcessorExecution processorExec = stack.pop();
        processorExec.complete();
        // Truncates to whole milliseconds: 2_500_000 ns gives 2 ms, and anything under 1_000_000
        // ns gives 0.
        processorExec.setDurationMs(durationNanos / 1_000_000);

        // Capture output snapshot
        if (payloadCapture.shouldCaptureOutput()) {
            processorExec.setOutputBody(payloadCapture.captureBody(exchange));
            processorExec.setOutputHeaders(payloadCapture.captureHeaders(exchange));
        }

        // Check for resolved endpoint URI (after processor execution, dynamic URIs are resolved)
        String toEndpoint = exchange.getProperty(Exchange.TO_ENDPOINT, String.class);
        if (toEndpoint != null) {
            processorExec.setResolvedEndpointUri(toEndpoint);
        }

        // If this is a split processor, mark all split iterations complete and clean up
        if ("split".equals(processorExec.getProcessorType())) {
            // Complete any remaining split iteration wrappers (safety)
            for (ProcessorExecution child : processorExec.getChildren()) {
                if ("splitIteration".equals(child.getProcessorType())
                        && child.getStatus() == ExecutionStatus.RUNNING) {
                    child.complete();
                }
            }
            // Clean up processorStacks for all known sub-exchanges of this split.
            Set<String> subExIds = splitSubExchanges.remove(exchangeId);
            // Sub-exchange stacks are dropped here when the split completes successfully, or
            // else when the exchange that ran the split ends.
            if (subExIds != null) {
                for (String subExId : subExIds) {
                    processorStacks.remove(subExId);
                }
            }
            activeSplits.remove(exchangeId);
        }
    }

    /**
     * Called when processor fails.
     */
    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception) {
        String exchangeId = exchange.getExchangeId();
        Deque<ProcessorExecution> stack = processorStacks.get(exchangeId);

        if (stack == null || stack.isEmpty()) {
            return;
        }

        ProcessorExecution processorExec = stack.pop();
        processorExec.fail(exception);

        // Clean up split tracking if this is a split processor
        if ("split".equals(processorExec.getProcessorType())) {
            activeSplits.remove(exchangeId);
        }

        LOG.trace("Talnofen: Processor failed [{}] error={}", processorId, exception.getMessage());
    }

    /**
     * Find the parent exchange ID for a split sub-exchange.
     * Uses CamelParentExchangeId if available, otherwise the correlation ID if it names an active exchange or split.
     */
    private String findParentExchangeId(Exchange exchange) {
        // Try to get parent exchange ID directly
        String parentId = exchange.getProperty("CamelParentExchangeId", String.class);
        if (parentId != null) {
            return parentId;
        }

        String correlationId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
        // The correlation ID is used only when it names an exchange or split being tracked here.
        // Otherwise null is returned and no parent link is made.
        if (correlationId != null && (activeExecutions.containsKey(correlationId)
                || activeSplits.containsKey(correlationId))) {
            return correlationId;
        }

        return null;
    }
}
