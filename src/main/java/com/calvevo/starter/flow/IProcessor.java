/*
 * One flow step: it reads and writes the shared context and returns the next flow name.
 */
package com.calvevo.starter.flow;

import com.calvevo.starter.flow.exception.ProcessException;

public interface IProcessor extends FlowName{

    public String process(ProcessContext context) throws ProcessException;
    
}
