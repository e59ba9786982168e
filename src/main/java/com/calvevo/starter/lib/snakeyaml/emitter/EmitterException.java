/*
 * YAMLException subtype for emitter errors that carries only a message.
 */
package com.calvevo.starter.lib.snakeyaml.emitter;

import com.calvevo.starter.lib.snakeyaml.error.YAMLException;

public class EmitterException extends YAMLException {
    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String msg) {
        super(msg);
    }

}
