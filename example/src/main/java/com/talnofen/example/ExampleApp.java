/*
 * Runs a Camel context with two routes for a set time and then stops it. The inbox route polls a
 * folder, splits each file's text into lines and throws on any line containing "fail". Every other
 * line goes through direct:items, which splits it at commas and logs each item from a header.
 */
package com.talnofen.example;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * A small Camel application to host the agent: it reads text files from an inbox folder, splits
 * them into lines and each line into comma-separated items, and fails on a line that holds "fail".
 * <p>
 * Usage: {@code java -javaagent:agent/target/talnofen-agent.jar -jar example/target/talnofen-example.jar INBOX SECONDS}
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        // The first argument is the inbox folder and the second the run time in seconds. Missing
        // ones fall back to "inbox" and 30, and a non-numeric second argument makes parseInt
        // throw.
        String inbox = args.length > 0 ? args[0] : "inbox";
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 30;

        CamelContext context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                // Each file is moved away once read, so a failing file is not read again.
                from("file:" + inbox + "?move=.done&moveFailed=.failed").routeId("inbox")
                    .log("Reading ${header.CamelFileName}")
                    .convertBodyTo(String.class)
                    .split(body().tokenize("\n"))
                        .choice()
                            .when(body().contains("fail"))
                                .throwException(new IllegalArgumentException("Line holds fail"))
                            .otherwise()
                                .to("direct:items")
                        .end()
                    .end();

                from("direct:items").routeId("items")
                    .split(body().tokenize(","))
                        .setHeader("item", body())
                        .log("Item ${header.item}")
                    .end();
            }
        });

        // The agent hooks start(): routes are built after its InterceptStrategy is added.
        context.start();
        // The long literal keeps the product in long arithmetic, so 30 seconds gives 30000 ms.
        Thread.sleep(seconds * 1000L);
        context.stop();
    }
}
