/*
 * A local HTTP server for tests. serve() maps a path to a fixed response and logs each request,
 * url() builds addresses on the bound port, and close() stops the server.
 */
package com.zalletia.emedia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media or update server's part in the tests: serves fixed bytes (an empty body with Content-Length 0) on 127.0.0.1 and records
 * each request as "METHOD path body".
 */
public class TestHttpServer implements AutoCloseable {
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	/** port 0 takes a free one. */
	public TestHttpServer(int port) throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
	}

	public TestHttpServer serve(String path, int status, String type, byte[] body) {
		server.createContext(path, exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			// getPath() is decoded and drops the query string, so logged entries never include
			// parameters.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(request, "UTF-8"));
			exchange.getResponseHeaders().set("Content-Type", type);
			// Passing -1 tells HttpExchange there is no body, which is how an empty body is sent.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}
}
