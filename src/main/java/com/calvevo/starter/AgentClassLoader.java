/*
 * Searches only the single core jar URL it is given, after asking its parent, so any class the
 * starter also has resolves to the starter's copy.
 */
package com.calvevo.starter;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the agent core jar. Its parent is the loader of the starter, so the core also reaches the
 * starter's public classes.
 */
public class AgentClassLoader extends URLClassLoader {

    public AgentClassLoader(URL coreJarUrl) {
        super(new URL[] { coreJarUrl }, AgentClassLoader.class.getClassLoader());
    }
}
