/*
 * Package-private callback with a single expect step that may throw IOException.
 */
package com.calvevo.starter.lib.snakeyaml.emitter;

import java.io.IOException;

interface EmitterState {
    void expect() throws IOException;
}
