package com.talnofen.common.model;

/**
 * Status of a route execution.
 */
public enum ExecutionStatus {
    /** Exchange is currently being processed */
    RUNNING,
    /** Exchange completed successfully */
    COMPLETED,
    /** Exchange failed with an error */
    FAILED
}
