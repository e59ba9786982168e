package com.calvevo.starter.lib.snakeyaml.parser;

/**
 * Grammar production
 * <p/>
 * Each production rule is represented with its own instance (where automatic interface implementation fits)
 */

interface Production {
    /**
     * Each production instance yields the next event for its grammar rule.
     */
    com.calvevo.starter.lib.snakeyaml.events.Event produce();
}
