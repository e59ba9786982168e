/*
 * Accepts events one at a time for output; writing may throw IOException.
 */
package com.calvevo.starter.lib.snakeyaml.emitter;

import com.calvevo.starter.lib.snakeyaml.events.Event;

import java.io.IOException;

public interface Emitable {
    void emit(Event event) throws IOException;
}
