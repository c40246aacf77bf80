package com.talnofen.agent.instrumentation;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URLClassLoader that delegates to the application ClassLoader (parent)
 * for Camel and application classes, but can load Cameleer agent classes
 * from a URL pointing to the agent JAR.
 *
 * <h3>Delegation order:</h3>
 * <ol>
 *   <li>Already loaded (findLoadedClass)</li>
 *   <li>Agent classes: try child-first for {@code com.talnofen.} prefix only</li>
 *   <li>Everything else: delegate to parent (normal parent-first)</li>
 * </ol>
 */
public class AgentClassLoader extends URLClassLoader {

    public AgentClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Locks per class name, as the parent does. Two threads loading the same agent class would
        // otherwise both call findClass, and the second define would fail.
        synchronized (getClassLoadingLock(name)) {
            // Already loaded?
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                if (resolve) resolveClass(c);
                return c;
            }

            // For agent classes, try child-first
            if (name.startsWith("com.talnofen.")) {
                try {
                    // A class missing from the agent JAR may still come from the parent below.
                    c = findClass(name);
                    if (resolve) resolveClass(c);
                    return c;
                } catch (ClassNotFoundException ignored) {
                    // Not in our URL - fall through to parent
                }
            }

            // Default: parent-first
            return super.loadClass(name, resolve);
        }
    }
}
