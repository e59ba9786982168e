/*
 * Runs a state machine of named processors. Processors are registered once by name. start runs the
 * processor of a FlowItem and uses the flow name it returns to pick the next FlowItem. This
 * repeats until a processor returns null or FINISHED. One ProcessContext is shared by every step,
 * so processors hand data to later steps through it.
 */
package com.calvevo.starter.flow;

import com.calvevo.starter.flow.exception.FlowItemNotExistException;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.flow.exception.ProcessorExistedException;
import com.calvevo.starter.flow.exception.ProcessorNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class FlowEngine {
    
    private Map<String, IProcessor> processors = new HashMap<String, IProcessor>();
    
    public FlowEngine(){
    }
    
    /**
     * Names must be unique; a second registration under the same name throws and keeps the first
     * processor.
     */
    public void registProcessor(String name, IProcessor processor) throws ProcessorExistedException{
        if (processors.containsKey(name)) {
            throw new ProcessorExistedException(name);
        }
        processors.put(name, processor);
    }
    
    public void start(FlowItem flowItem) throws ProcessorNotFoundException, FlowItemNotExistException, ProcessException{
        start(flowItem, null);
    }
    
    /**
     * A missing processor or an unmapped flow name aborts the run with an exception, and a
     * ProcessException from any processor propagates unchanged.
     */
    public void start(FlowItem flowItem, ProcessContext processContext) throws ProcessorNotFoundException, FlowItemNotExistException, ProcessException{
        String processorName = flowItem.getProcessorName();
        IProcessor processor = processors.get(processorName);
        if (processor == null) {
            throw new ProcessorNotFoundException(processorName);
        }
        if (processContext == null) {
            processContext = new ProcessContext();
        }
        String flowName = processor.process(processContext);
        // Both null and FINISHED end the run; any other name, NEXT or FAILED included, must map to
        // a successor of the current item.
        while (flowName != null && !flowName.equals(FlowName.FINISHED)) {
            // keep following the flow until it is finished
            flowItem = flowItem.next(flowName);
            if (flowItem == null) {
                throw new FlowItemNotExistException(flowName);
            }
            processorName = flowItem.getProcessorName();
            processor = processors.get(processorName);
            if (processor == null) {
                throw new ProcessorNotFoundException(processorName);
            }
            flowName = processor.process(processContext);
        }
    }
    
}
