/*
 * Abstract base for events that close a collection; it passes both marks to Event.
 */
package com.calvevo.starter.lib.snakeyaml.events;

import com.calvevo.starter.lib.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {

    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }

}
