/*
 * Base class for agent tests. Each test gets a temp diagram folder, captured console output and a
 * context started with preInstall and postInstall around start(). Helpers set configuration
 * properties and parse the TALNOFEN_EXECUTION JSON the agent prints. After each test the context
 * is stopped, the streams are restored and the configuration is reloaded from cleared properties.
 */
package com.talnofen.agent;

import com.talnofen.agent.instrumentation.CameleerHookInstaller;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a real DefaultCamelContext with the hooks installed as the advice installs them, and
 * captures what the agent prints. The cameleer.* properties are reset around each test.
 */
public abstract class AgentTestSupport {

    private static final String EXECUTION_PREFIX = "TALNOFEN_EXECUTION: ";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    protected Path tempDir;
    protected DefaultCamelContext context;
    /**
     * One buffer takes both stdout and stderr, so output() holds them interleaved in write order.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;
    private PrintStream originalErr;

    @BeforeEach
    void captureOutput() {
        originalOut = System.out;
        originalErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
        // JUnit injects the @TempDir field before @BeforeEach methods run, so each test writes
        // diagrams into its own fresh folder.
        setConfig("cameleer.diagram.outputDir", tempDir.resolve("diagrams").toString());
    }

    @AfterEach
    void restore() {
        // Null when the test never called startContext.
        if (context != null) {
            context.stop();
        }
        System.setOut(originalOut);
        System.setErr(originalErr);
        // stringPropertyNames returns a set not backed by the properties, so clearing them while
        // streaming it is allowed. The reload afterwards makes the next test start from defaults.
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("cameleer."))
                .forEach(System::clearProperty);
        CameleerAgentConfig.getInstance().reload();
    }

    /**
     * Sets cameleer.* properties as name, value pairs and reloads the configuration.
     */
    protected static void setConfig(String... namesAndValues) {
        // Pairs are read two at a time: setConfig("a", "1", "b", "2") sets a=1 and b=2, and an odd
        // count throws on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            System.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        CameleerAgentConfig.getInstance().reload();
    }

    /**
     * preInstall before and postInstall after start(), as CamelContextAdvice calls them.
     */
    protected DefaultCamelContext startContext(RouteBuilder routes) throws Exception {
        context = new DefaultCamelContext();
        context.addRoutes(routes);
        CameleerHookInstaller.preInstall(context);
        context.start();
        CameleerHookInstaller.postInstall(context);
        return context;
    }

    protected String output() {
        return out.toString();
    }

    /**
     * Every TALNOFEN_EXECUTION: JSON printed so far, in order.
     */
    protected List<JsonNode> executions() throws IOException {
        List<JsonNode> executions = new ArrayList<>();
        String text = output();
        // Each match starts a parser on the text after the prefix, which reads just one JSON value
        // and ignores what follows; the search then resumes one character on.
        for (int i = text.indexOf(EXECUTION_PREFIX); i >= 0; i = text.indexOf(EXECUTION_PREFIX, i + 1)) {
            executions.add(MAPPER.getFactory()
                    .createParser(text.substring(i + EXECUTION_PREFIX.length())).readValueAsTree());
        }
        return executions;
    }

    /**
     * The execution of the exchange that entered the route, not of a split sub-exchange.
     */
    protected JsonNode lastExecution() throws IOException {
        List<JsonNode> executions = executions();
        // Throws IndexOutOfBoundsException when nothing was printed.
        return executions.get(executions.size() - 1);
    }
}
