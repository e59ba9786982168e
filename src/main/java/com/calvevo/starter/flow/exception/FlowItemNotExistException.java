/*
 * Thrown when the current flow item has no successor for a returned flow name.
 */
package com.calvevo.starter.flow.exception;

public class FlowItemNotExistException extends Exception {

    private static final long serialVersionUID = 1L;

    public FlowItemNotExistException(String flowName) {
        super("flowItem [" + flowName + "] not exist");
    }

}
