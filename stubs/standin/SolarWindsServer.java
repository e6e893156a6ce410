/*
 * Stand-in for the SolarWinds scan server, which can't be had: a small HTTP server that gives the
 * summary of a scan by its audit token, from the summary file <token>.json of the folder it is
 * started with (404 where there is none). Start: java -cp target/classes standin.SolarWindsServer
 * <port> <folder>.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SolarWindsServer {

	private final HttpServer server;
	private final Path summaries;

	private SolarWindsServer(int port, Path summaries) throws IOException {
		this.summaries = summaries;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/scans/", this::handle);
		server.start();
	}

	public static SolarWindsServer start(int port, Path summaries) throws IOException {
		return new SolarWindsServer(port, summaries);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Path file = path.length == 5 && "summary".equals(path[4]) && path[3].matches("[A-Za-z0-9_-]+") ? summaries.resolve(path[3] + ".json") : null;
		byte[] body = file != null && Files.exists(file) ? Files.readAllBytes(file) : "{}".getBytes();
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(file != null && Files.exists(file) ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("SolarWinds stand-in on port " + args[0]);
	}
}
