/*
 * Flow names that processors return, either to end a run or to select the next flow item.
 */
package com.calvevo.starter.flow;

public interface FlowName {
    public static final String FINISHED = "finished";
    public static final String NEXT = "next";
    public static final String FAILED = "failed";
}
