/*
 * Terminal flow step: it ignores the context and returns FINISHED, which makes FlowEngine stop.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;

public class FinishedProcessor implements IProcessor {

    @Override
    public String process(ProcessContext context) throws ProcessException {
        return FINISHED;
    }

}
