package com.calvevo.starter.lib.snakeyaml.constructor;

import com.calvevo.starter.lib.snakeyaml.nodes.Node;

/**
 * Construct Java instances from a Node.
 *
 *
 */
public interface Construct {
    /**
     * Builds and returns the Java instance for the given node.
     */
    Object construct(Node node);

    void construct2ndStep(Node node, Object object);
}
