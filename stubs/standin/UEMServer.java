/*
 * Stand-in for the endpoint-management ("UEM"/DC) server, which can't be had: a small HTTP server
 * answering the calls the program's client (DCBundlingUtil, DCCommonUtil, DCAPIChannel,
 * SDPDCScanManager) makes, with the API key it is started with. It reports itself running, its
 * build, validates the key, records the server configuration pushed to it, gives a user's API key,
 * and takes scans: of the hosts handed to it, those whose last number is even count as managed by
 * it. Start: java -cp target/classes standin.UEMServer <port> <api key>.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UEMServer {

	public static final int BUILD_NUMBER = 110000;
	private final HttpServer server;
	private final String apiKey;
	/** The calls made: method, path and query. */
	public final List<String> calls = new CopyOnWriteArrayList<>();

	private UEMServer(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/1.4/sdp/", this::handle);
		server.start();
	}

	public static UEMServer start(int port, String apiKey) throws IOException {
		return new UEMServer(port, apiKey);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/1.4/sdp/".length());
		String query = exchange.getRequestURI().getQuery();
		calls.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		System.out.println(calls.get(calls.size() - 1));
		boolean keyed = apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"));
		JSONObject reply;
		int status = 200;
		if ("status".equals(path)) {
			reply = new JSONObject().put("status", "running");
		} else if (!keyed) {
			status = 401;
			reply = new JSONObject().put("valid", false);
		} else if ("apikey/validate".equals(path)) {
			reply = new JSONObject().put("valid", true);
		} else if ("buildinfo".equals(path)) {
			reply = new JSONObject().put("build_number", BUILD_NUMBER).put("product_name", "Endpoint Central");
		} else if ("serverconfig".equals(path)) {
			reply = new JSONObject().put("status", "success");
		} else if ("user/apikey".equals(path)) {
			reply = new JSONObject().put("api_key", apiKey);
		} else if ("scan".equals(path)) {
			JSONArray hosts = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("hosts");
			JSONArray managed = new JSONArray();
			JSONArray others = new JSONArray();
			for (int i = 0; i < hosts.length(); i++) {
				String host = hosts.getString(i);
				(Integer.parseInt(host.substring(host.lastIndexOf('.') + 1)) % 2 == 0 ? managed : others).put(host);
			}
			reply = new JSONObject().put("managed", managed).put("not_managed", others);
		} else {
			status = 404;
			reply = new JSONObject().put("error", "unknown call");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("UEM stand-in on port " + args[0]);
	}
}
