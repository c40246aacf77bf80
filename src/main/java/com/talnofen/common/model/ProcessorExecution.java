/*
 * Records one processor's run. It is created in RUNNING with its start time taken from the clock,
 * filled in through setters with bodies, headers, endpoint and split data, and closed by
 * complete() or fail(), which stamp the end time and duration. Child runs hang below it in a list
 * that tolerates concurrent adds, forming the tree exported with the RouteExecution. Null fields
 * are left out of its JSON.
 */
package com.talnofen.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One processor's run within a route execution. Children are the processors started while it ran,
 * or, for a split, its iterations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProcessorExecution {

    private final String processorId;
    private final String processorType;
    private String diagramNodeId;
    /**
     * Stays RUNNING until complete() or fail() is called; a run never closed keeps RUNNING and has
     * no end time.
     */
    private ExecutionStatus status = ExecutionStatus.RUNNING;
    private final Instant startTime = Instant.now();
    private Instant endTime;
    /**
     * Whole milliseconds, truncated: a run of 1.9 ms records 1.
     */
    private long durationMs;
    private String errorMessage;
    private String errorStackTrace;
    private String inputBody;
    private String outputBody;
    private Map<String, String> inputHeaders;
    private Map<String, String> outputHeaders;
    private String endpointUri;
    private String resolvedEndpointUri;
    /**
     * Integer so that outside a split both stay null and are omitted; splitDepth is a primitive
     * and so always appears, as 0 when unset.
     */
    private Integer splitIndex;
    private Integer splitSize;
    private int splitDepth;
    /**
     * Parallel split iterations may add from several threads.
     */
    private final List<ProcessorExecution> children = new CopyOnWriteArrayList<>();

    public ProcessorExecution(String processorId, String processorType) {
        this.processorId = processorId;
        this.processorType = processorType;
    }

    /**
     * Each add copies the backing array and iterators see a fixed snapshot, so serializing the
     * tree while parallel iterations add does not throw ConcurrentModificationException.
     */
    public void addChild(ProcessorExecution child) {
        children.add(child);
    }

    /**
     * Sets a duration from its own times. The collector replaces it with the measured one, where
     * it has one.
     */
    public void complete() {
        finish(ExecutionStatus.COMPLETED);
    }

    /**
     * Status and times are set before the error fields. A null exception message leaves
     * errorMessage null and absent from the JSON, while the full stack trace, causes included, is
     * always kept.
     */
    public void fail(Exception exception) {
        finish(ExecutionStatus.FAILED);
        errorMessage = exception.getMessage();
        errorStackTrace = RouteExecution.stackTraceOf(exception);
    }

    /**
     * Nothing stops a second call, which overwrites the status, end time and duration set by the
     * first.
     */
    private void finish(ExecutionStatus finalStatus) {
        status = finalStatus;
        endTime = Instant.now();
        durationMs = Duration.between(startTime, endTime).toMillis();
    }

    // Getters and setters

    public String getProcessorId() {
        return processorId;
    }

    public String getProcessorType() {
        return processorType;
    }

    public String getDiagramNodeId() {
        return diagramNodeId;
    }

    public void setDiagramNodeId(String diagramNodeId) {
        this.diagramNodeId = diagramNodeId;
    }

    public ExecutionStatus getStatus() {
        return status;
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

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public String getInputBody() {
        return inputBody;
    }

    public void setInputBody(String inputBody) {
        this.inputBody = inputBody;
    }

    public String getOutputBody() {
        return outputBody;
    }

    public void setOutputBody(String outputBody) {
        this.outputBody = outputBody;
    }

    public Map<String, String> getInputHeaders() {
        return inputHeaders;
    }

    public void setInputHeaders(Map<String, String> inputHeaders) {
        this.inputHeaders = inputHeaders;
    }

    public Map<String, String> getOutputHeaders() {
        return outputHeaders;
    }

    public void setOutputHeaders(Map<String, String> outputHeaders) {
        this.outputHeaders = outputHeaders;
    }

    public String getEndpointUri() {
        return endpointUri;
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    public String getResolvedEndpointUri() {
        return resolvedEndpointUri;
    }

    public void setResolvedEndpointUri(String resolvedEndpointUri) {
        this.resolvedEndpointUri = resolvedEndpointUri;
    }

    public Integer getSplitIndex() {
        return splitIndex;
    }

    public void setSplitIndex(Integer splitIndex) {
        this.splitIndex = splitIndex;
    }

    public Integer getSplitSize() {
        return splitSize;
    }

    public void setSplitSize(Integer splitSize) {
        this.splitSize = splitSize;
    }

    public int getSplitDepth() {
        return splitDepth;
    }

    public void setSplitDepth(int splitDepth) {
        this.splitDepth = splitDepth;
    }

    /**
     * The live list is returned, so callers iterate or add to the same list addChild uses.
     */
    public List<ProcessorExecution> getChildren() {
        return children;
    }
}
