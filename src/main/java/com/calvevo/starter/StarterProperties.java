/*
 * Resolves a setting from three sources in order: the JVM system property with the calvevo.
 * prefix, then the OneAgent map, then the given Properties with the caller's default.
 */
package com.calvevo.starter;

import java.util.Map;
import java.util.Properties;

public class StarterProperties {

    private Map<String, Object> oneAgentConfig;
    private Properties properties;

    public StarterProperties(Map<String, Object> oneAgentConfig, Properties properties) {
        this.oneAgentConfig = oneAgentConfig;
        this.properties = properties;
    }

    /**
     * For key "ssl", -Dcalvevo.ssl=false wins over a Boolean true in the map, and a map value is
     * returned through toString, giving "true"; properties must not be null.
     */
    public String getProperty(String key, String defaultValue) {
        String property = System.getProperty("calvevo." + key);
        if (property != null) {
            return property;
        }
        if (oneAgentConfig != null) {
            Object value = oneAgentConfig.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return properties.getProperty(key, defaultValue);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }
    
}
