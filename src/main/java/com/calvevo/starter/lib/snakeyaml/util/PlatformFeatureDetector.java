/*
 * Tells whether the JVM reports an Android runtime name. The first call reads java.runtime.name,
 * and later calls reuse the cached answer.
 */
package com.calvevo.starter.lib.snakeyaml.util;

public class PlatformFeatureDetector {

    /**
     * Null means the property has not been checked yet.
     */
    private Boolean isRunningOnAndroid = null;

    public PlatformFeatureDetector() {
    }

    public boolean isRunningOnAndroid() {
        if (isRunningOnAndroid == null) {
            isRunningOnAndroid = System.getProperty("java.runtime.name").startsWith("Android Runtime");
        }
        return isRunningOnAndroid;
    }
}
