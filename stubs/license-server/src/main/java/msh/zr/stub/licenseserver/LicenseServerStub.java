/*
 * Stand-in for the vendor's licence server, written for this project (see the README, "Stand-ins"). It listens on
 * this machine only and refuses every licence request; it never issues or generates a licence.
 */
package msh.zr.stub.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Licence server stand-in: every POST to {@link #API_PATH} gets HTTP 200 with a refusal, anything else 404.
 * Start it with {@code java -cp stubs/license-server/target/classes msh.zr.stub.licenseserver.LicenseServerStub 8095}.
 */
public final class LicenseServerStub {

    public static final String API_PATH = "/api/v1/license/request";
    public static final String REFUSAL_MESSAGE = "License requests are not accepted by this server.";

    private static final int DEFAULT_PORT = 8095;
    private static final String REFUSAL_JSON = "{\"granted\":false,\"message\":\"" + REFUSAL_MESSAGE + "\"}";

    private LicenseServerStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("License server stand-in (always refuses) on http://localhost:"
                + server.getAddress().getPort() + API_PATH);
    }

    /**
     * Starts the server on the loopback interface; port 0 picks a free port (read it from the returned server).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            body.transferTo(OutputStream.nullOutputStream());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getProtocol());
            if ("POST".equals(exchange.getRequestMethod()) && API_PATH.equals(exchange.getRequestURI().getPath())) {
                byte[] json = REFUSAL_JSON.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

}
