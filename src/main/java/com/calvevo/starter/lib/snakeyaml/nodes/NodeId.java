/*
 * Lists four node kinds: scalar, sequence, mapping and anchor.
 */
package com.calvevo.starter.lib.snakeyaml.nodes;

public enum NodeId {
    scalar, sequence, mapping, anchor
}
