/*
 * Static helpers for the process id, the operating system check and digit-only strings.
 */
package com.calvevo.starter.util;

import java.lang.management.ManagementFactory;

public class StarterUtil {

    /**
     * The pid of this JVM, taken from the runtime name "pid@host".
     */
    public static String getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int index = name.indexOf('@');
        // A name with no '@', or with '@' as its first character, is returned whole; for example
        // "@host" stays "@host".
        return index > 0 ? name.substring(0, index) : name;
    }

    public static boolean isLinuxOs() {
        // The empty default makes a missing os.name give false rather than throw.
        return System.getProperty("os.name", "").toLowerCase().contains("linux");
    }

    /**
     * True for a non-empty string made of the digits 0-9 only, e.g. "12" but not "-1" or "1a".
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Signs, spaces and non-ASCII digits all fail, and the length is not bounded, so a
            // true result can still be too large for Integer.parseInt.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
