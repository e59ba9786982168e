/*
 * A node in the flow graph: it names a processor and maps flow names to successor nodes. A Builder
 * collects edges through on(flowName).toProcessor(...) and copies them into the node at build
 * time, so later builder changes do not alter built items. putNext changes a built node directly,
 * which lets nodes link back to earlier ones.
 */
package com.calvevo.starter.flow;

import java.util.HashMap;
import java.util.Map;

public class FlowItem {

    private Map<String, FlowItem> nexts = new HashMap<String, FlowItem>();
    
    private String processorName;

    private FlowItem(String processorName) {
        this.processorName = processorName;
    }

    private FlowItem(String processorName, Map<String, FlowItem> nexts) {
        this.processorName = processorName;
        this.nexts.putAll(nexts);
    }

    public FlowItem next(String flowName) {
        // Returns null for an unmapped flow name, which FlowEngine turns into
        // FlowItemNotExistException.
        return nexts.get(flowName);
    }

    public String getProcessorName() {
        return processorName;
    }

    public static Builder newBuilderForProcessorName(String name) {
        return new Builder(name);
    }
    
    public void putNext(String flowName, FlowItem flowItem) {
    	this.nexts.put(flowName, flowItem);
    }
    
    public static class Builder {

        private String name;
        private Map<String, FlowItem> subItems = new HashMap<String, FlowItem>();

        private Builder(String name) {
            this.name = name;
        }

        /**
         * The returned helper records one edge on this builder and hands the builder back for
         * chaining; mapping the same name twice keeps the last target.
         */
        public BuilderForProcess on(String name) {
            return new BuilderForProcess(this, name);
        }

        public FlowItem build() {
            return new FlowItem(name, subItems);
        }

    }

    public static class BuilderForProcess {

        private Builder b;
        private String name;

        public BuilderForProcess(Builder b, String name) {
            this.b = b;
            this.name = name;
        }

        public Builder toProcessor(FlowItem item) {
            b.subItems.put(name, item);
            return b;
        }

        public Builder toProcessor(String nextName) {
            // The string form creates a leaf item with no successors.
            b.subItems.put(name, new FlowItem(nextName));
            return b;
        }

    }
}
