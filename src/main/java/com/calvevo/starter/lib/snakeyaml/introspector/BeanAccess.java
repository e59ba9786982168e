/*
 * Enumerates three access modes: DEFAULT, FIELD and PROPERTY.
 */
package com.calvevo.starter.lib.snakeyaml.introspector;

public enum BeanAccess {
    DEFAULT, FIELD, PROPERTY
}
