/*
 * Checks that FlowEngine.start aborts a run in two cases: when the starting item names a processor
 * that was never registered, and when a processor returns a result that no transition of its item
 * handles.
 */
package com.calvevo.starter.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.calvevo.starter.flow.exception.FlowItemNotExistException;
import com.calvevo.starter.flow.exception.ProcessorNotFoundException;

public class FlowEngineTest {

    @Test
    public void unregisteredProcessorAndMissingTransitionAbortTheRun() throws Exception {
        FlowEngine flowEngine = new FlowEngine();
        flowEngine.registProcessor("go", new IProcessor() {
            public String process(ProcessContext context) {
                return "onward";
            }
        });
        try {
            // Only "go" is registered, so starting at "absent" fails before any processor runs.
            flowEngine.start(FlowItem.newBuilderForProcessorName("absent").build());
            fail();
        } catch (ProcessorNotFoundException e) {
            assertEquals("processor [absent] not found", e.getMessage());
        }
        try {
            // The "go" processor returns "onward", but the item only maps "next". No item is found
            // for "onward", and the message names the returned result.
            flowEngine.start(FlowItem.newBuilderForProcessorName("go").on("next").toProcessor("go").build());
            fail();
        } catch (FlowItemNotExistException e) {
            assertEquals("flowItem [onward] not exist", e.getMessage());
        }
    }
}
