/*
 * Records one exchange's pass through a route. The start time is taken at construction, and input
 * and output snapshots and top-level processor runs are set during the run. complete() or fail()
 * then stamp the status, end time and whole-millisecond duration. stackTraceOf is shared with
 * ProcessorExecution in the same package, so both render errors the same way.
 */
package com.talnofen.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One exchange's run through a route, with the processors it went through.
 * Stays RUNNING until complete() or fail() is called.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteExecution {

    private final String routeId;
    private final String exchangeId;
    private String correlationId;
    private ExecutionStatus status = ExecutionStatus.RUNNING;
    private final Instant startTime = Instant.now();
    private Instant endTime;
    private long durationMs;
    private String errorMessage;
    private String errorStackTrace;
    private ExchangeSnapshot inputSnapshot;
    private ExchangeSnapshot outputSnapshot;
    /**
     * Top-level processors. Parallel split iterations may add from several threads.
     */
    private final List<ProcessorExecution> processors = new CopyOnWriteArrayList<>();

    public RouteExecution(String routeId, String exchangeId) {
        this.routeId = routeId;
        this.exchangeId = exchangeId;
    }

    /**
     * Only top-level runs belong here; nested ones go into their parent's children through
     * ProcessorExecution.addChild.
     */
    public void addProcessor(ProcessorExecution processor) {
        processors.add(processor);
    }

    public void complete() {
        finish(ExecutionStatus.COMPLETED);
    }

    public void fail(Exception exception) {
        finish(ExecutionStatus.FAILED);
        // A null message leaves errorMessage null and absent from the JSON; the stack trace is
        // always set.
        errorMessage = exception.getMessage();
        errorStackTrace = stackTraceOf(exception);
    }

    private void finish(ExecutionStatus finalStatus) {
        status = finalStatus;
        endTime = Instant.now();
        // Truncated to whole milliseconds: 2.7 ms gives 2.
        durationMs = Duration.between(startTime, endTime).toMillis();
    }

    /**
     * Package-private so ProcessorExecution can reuse it; printStackTrace writes the trace and its
     * causes into the string buffer.
     */
    static String stackTraceOf(Exception exception) {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // Getters and setters

    public String getRouteId() {
        return routeId;
    }

    public String getExchangeId() {
        return exchangeId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    /**
     * Unlike complete() and fail(), this sets only the status, leaving endTime null and durationMs
     * at 0 unless finish already ran.
     */
    public void setStatus(ExecutionStatus status) {
        this.status = status;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public ExchangeSnapshot getInputSnapshot() {
        return inputSnapshot;
    }

    public void setInputSnapshot(ExchangeSnapshot inputSnapshot) {
        this.inputSnapshot = inputSnapshot;
    }

    public ExchangeSnapshot getOutputSnapshot() {
        return outputSnapshot;
    }

    public void setOutputSnapshot(ExchangeSnapshot outputSnapshot) {
        this.outputSnapshot = outputSnapshot;
    }

    /**
     * The live list is returned, the same one addProcessor appends to.
     */
    public List<ProcessorExecution> getProcessors() {
        return processors;
    }
}
