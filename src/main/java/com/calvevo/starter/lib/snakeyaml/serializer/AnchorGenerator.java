package com.calvevo.starter.lib.snakeyaml.serializer;

import com.calvevo.starter.lib.snakeyaml.nodes.Node;

/**
 * Generate a not-empty anchor for the specified Node.
 *
 */
public interface AnchorGenerator {
    /**
     * Must return a non-empty anchor name for the given node.
     */
    String nextAnchor(Node node);
}
