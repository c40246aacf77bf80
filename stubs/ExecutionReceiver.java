// Stand-in for the server that receives the agent's executions, which is not part of this
// project: it listens on the port given, prints each body POSTed to it and answers 200.
// Run: java stubs/ExecutionReceiver.java 8080

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExecutionReceiver {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (System.out) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                System.out.println(body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("ExecutionReceiver listening on port " + port);
    }
}
