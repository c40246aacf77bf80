/*
 * Wraps each route processor so that the collector sees its start and then either its failure or
 * its completion with elapsed nanoseconds. The outcome is reported from the completion callback,
 * which may run on another thread, and the original callback is invoked afterward.
 */
package com.talnofen.agent.notifier;

import com.talnofen.agent.collector.ExecutionCollector;
import com.talnofen.shaded.slf4j.Logger;
import com.talnofen.shaded.slf4j.LoggerFactory;

import org.apache.camel.AsyncCallback;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.NamedNode;
import org.apache.camel.Processor;
import org.apache.camel.spi.InterceptStrategy;
import org.apache.camel.support.processor.DelegateAsyncProcessor;

/**
 * Intercept strategy that wraps every processor in a route with capture logic.
 * <p>
 * Each wrapped processor reports start/complete/failed events to the {@link ExecutionCollector}.
 */
public class CameleerInterceptStrategy implements InterceptStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(CameleerInterceptStrategy.class);
    private final ExecutionCollector collector;

    public CameleerInterceptStrategy(ExecutionCollector collector) {
        this.collector = collector;
    }

    @Override
    public Processor wrapProcessorInInterceptors(
            CamelContext context,
            NamedNode definition,
            Processor target,
            Processor nextTarget) throws Exception {

        // Captured once at wrap time and shared by every exchange passing through this processor.
        final String processorId = definition.getId();
        final String processorType = definition.getShortName();

        return new DelegateAsyncProcessor(target) {
            @Override
            public boolean process(Exchange exchange, AsyncCallback callback) {
                collector.onProcessorStart(exchange, processorId, processorType);
                // Timing starts after onProcessorStart returns, so the collector's own start work
                // is not included in the duration.
                long startTime = System.nanoTime();

                return super.process(exchange, doneSync -> {
                    long durationNanos = System.nanoTime() - startTime;
                    // The outcome depends on whether the exchange carries an exception when the
                    // target finishes; the failure path reports no duration.
                    Exception exception = exchange.getException();
                    if (exception != null) {
                        collector.onProcessorFailed(exchange, processorId, exception);
                    } else {
                        collector.onProcessorComplete(exchange, processorId, durationNanos);
                    }
                    // The original callback must always run, otherwise the routing engine keeps
                    // waiting; doneSync is passed through unchanged.
                    callback.done(doneSync);
                });
            }
        };
    }
}
