/*
 * YAMLException subtype for serializer errors; it only passes its message to the superclass.
 */
package com.calvevo.starter.lib.snakeyaml.serializer;

import com.calvevo.starter.lib.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }

}
