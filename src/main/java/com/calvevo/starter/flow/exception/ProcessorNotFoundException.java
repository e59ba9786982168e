/*
 * Thrown when a flow item names a processor that FlowEngine has no registration for.
 */
package com.calvevo.starter.flow.exception;

public class ProcessorNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessorNotFoundException(String processorName) {
        super("processor [" + processorName + "] not found");
    }
    
}
