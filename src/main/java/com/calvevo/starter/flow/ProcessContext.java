/*
 * Holds a string-keyed map that processors read and write; put replaces any earlier value for a
 * key, and get returns null both for an absent key and for a stored null.
 */
package com.calvevo.starter.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * The values that the processors of one flow run share. Null values are allowed.
 */
public class ProcessContext {

    private Map<String, Object> values = new HashMap<String, Object>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public Object remove(String key) {
        return values.remove(key);
    }
}
