/*
 * A checked exception that carries only a message, so callers must declare or catch it.
 */
package com.calvevo.starter.flow.exception;

/**
 * Thrown by a processor to abort the whole flow run.
 */
public class ProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessException(String message) {
        super(message);
    }

}
