package com.calvevo.starter.lib.snakeyaml.representer;

import com.calvevo.starter.lib.snakeyaml.nodes.Node;

/**
 * Create a Node for native Java Object.
 *
 *
 */
public interface Represent {
    /**
     * Turns one Java object into the node that represents it.
     */
    Node representData(Object data);
}
