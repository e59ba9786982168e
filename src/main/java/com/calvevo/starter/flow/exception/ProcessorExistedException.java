/*
 * Thrown when FlowEngine is asked to register a processor name a second time.
 */
package com.calvevo.starter.flow.exception;

public class ProcessorExistedException extends Exception {

    private static final long serialVersionUID = -7102422978247173946L;

    public ProcessorExistedException(String name) {
        super("this processor [" + name + "] already existed");
    }
    
}
