/*
 * Stand-in for the monitoring agent core, which is not part of this repository. It only prints
 * what the starter hands over, so that a start can be seen and checked.
 */
package com.calvevo.bootstrap;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.Map;

public class BootstrapAgentByStarter {

    /**
     * The starter's pid lock lasts as long as this file stays open, so it is kept for the life of
     * the JVM.
     */
    private static Object pidLockFile;

    public static void startAgent(Map<String, Object> args, Instrumentation inst) {
        pidLockFile = args.get("pidLockFile");
        System.out.println("BootstrapAgentByStarter.startAgent " + args);
    }

    public static void install(String[] args) {
        System.out.println("BootstrapAgentByStarter.install " + Arrays.toString(args));
    }
}
