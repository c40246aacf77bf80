package com.talnofen.agent.instrumentation;

import com.talnofen.shaded.bytebuddy.asm.Advice;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ByteBuddy Advice for the CamelContext start method that pre-installs
 * Cameleer hooks on entry and completes the installation on exit.
 * <p>
 * The CamelContext is accessible via {@code @This} at method entry.
 *
 * <h3>Classloader visibility:</h3>
 * <p>
 * Camel classes may not be visible from the classloader that loaded the agent.
 * To solve this, we create a {@link AgentClassLoader} with the agent JAR as URL
 * and the application CL as parent. It can load {@code com.talnofen.*} agent
 * classes while delegating all other classes (Camel, SLF4J, etc.) to the application CL.
 */
public class CamelContextAdvice {

    /**
     * Public because ByteBuddy inlines the advice body into the CamelContext class, which must be
     * able to reach these fields.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean();
    // Hold a reference to the AgentClassLoader so the @OnMethodExit can use the same instance
    public static volatile Object bridgeClassLoaderRef = null;
    // The context that onEnter hooked, so only its own start's exit completes the installation
    public static volatile Object hookedContext = null;

    @Advice.OnMethodEnter
    public static void onEnter(@Advice.This Object context) {
        // The flag is set before any work. Only the first context start in the JVM gets hooks, and
        // a failure below is never retried.
        if (!initialized.compareAndSet(false, true)) return;
        hookedContext = context;

        try {
            // 1. Get the application CamelContext classloader
            ClassLoader appClassLoader = context.getClass().getClassLoader();

            // 2. Find agent JAR URL from our own code source
            URL agentJarUrl = CamelContextAdvice.class.getProtectionDomain()
                .getCodeSource().getLocation();

            // 3. Create a classloader that delegates Camel classes to app CL
            //    but can load our agent classes (com.talnofen.*) as a URL source
            AgentClassLoader bridgeCL = new AgentClassLoader(
                new URL[]{agentJarUrl},
                appClassLoader
            );

            // Store reference for OnMethodExit
            bridgeClassLoaderRef = bridgeCL;

            // 4. Load the installer via the bridge classloader
            Class<?> installerClass = bridgeCL.loadClass(
                "com.talnofen.agent.instrumentation.CameleerHookInstaller");
            // The installer is called reflectively because it is defined by bridgeCL. A direct
            // reference would resolve it through this class's loader, where Camel may be
            // invisible.
            Method preInstall = installerClass.getMethod("preInstall",
                Object.class);
            preInstall.invoke(null, context);

        } catch (Exception e) {
            System.err.println("Talnofen: Failed to pre-install hooks: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Advice.OnMethodExit
    public static void onExit(@Advice.This Object context) {
        // Null if onEnter was skipped or failed before storing the loader. Clearing it makes every
        // later exit a no-op. Another context's exit leaves it in place.
        Object bridgeCL = bridgeClassLoaderRef;
        if (bridgeCL == null || hookedContext != context) return;
        bridgeClassLoaderRef = null;

        try {
            // Reuse the same AgentClassLoader instance
            Class<?> installerClass = ((ClassLoader) bridgeCL).loadClass(
                "com.talnofen.agent.instrumentation.CameleerHookInstaller");
            Method postInstall = installerClass.getMethod("postInstall",
                Object.class);
            postInstall.invoke(null, context);
        } catch (Exception e) {
            System.err.println("Talnofen: Failed to post-install hooks: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
