package com.calvevo.starter.lib.snakeyaml.parser;

/**
 * <pre>
 * # The following YAML grammar is LL(1) and is parsed by a recursive descent
 * parser.
 * stream            ::= STREAM-START implicit_document? explicit_document* STREAM-END
 * implicit_document ::= block_node DOCUMENT-END*
 * explicit_document ::= DIRECTIVE* DOCUMENT-START block_node? DOCUMENT-END*
 * block_node_or_indentless_sequence ::=
 *                       ALIAS
 *                       | properties (block_content |
 *                                     indentless_block_sequence)?
 *                       | block_content
 *                       | indentless_block_sequence
 * block_node        ::= ALIAS
 *                       | properties block_content?
 *                       | block_content
 * flow_node         ::= ALIAS
 *                       | properties flow_content?
 *                       | flow_content
 * properties        ::= TAG ANCHOR? | ANCHOR TAG?
 * block_content     ::= block_seq | flow_seq | block_map | flow_map
 *                       | block_scalar
 * flow_content      ::= flow_seq | flow_map | flow_scalar
 * block_seq         ::= BLOCK-SEQ-START (BLOCK-ENTRY block_node?)* BLOCK-END
 * flow_seq          ::= FLOW-SEQ-START (flow_seq_entry FLOW-ENTRY)*
 *                       flow_seq_entry? FLOW-SEQ-END
 * flow_seq_entry    ::= flow_node | KEY flow_node? (VALUE flow_node?)?
 * flow_map          ::= FLOW-MAP-START (flow_map_entry FLOW-ENTRY)*
 *                       flow_map_entry? FLOW-MAP-END
 * flow_map_entry    ::= flow_node | KEY flow_node? (VALUE flow_node?)?
 *
 * # Note that there are no production rules for the block_scalar and for flow_scalar
 * </pre>
 */

public interface Parser {
    /**
     * Check the type of the next event.
     *
     * @param choice event ID
     * @return
     */
    boolean checkEvent(com.calvevo.starter.lib.snakeyaml.events.Event.ID choice);

    /**
     * Return the next event, but do not delete it from the stream
     *
     * @return
     */
    com.calvevo.starter.lib.snakeyaml.events.Event peekEvent();

    /**
     * Get the next event and proceed further
     *
     * @return
     */
    com.calvevo.starter.lib.snakeyaml.events.Event getEvent();

}
