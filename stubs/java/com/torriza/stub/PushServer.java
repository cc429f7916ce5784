package com.torriza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the push server (the real one can't be had): answers /apns.php and records each
 * cmd=reg_mapping registration (token, did, appid, alias, pst), its parameters URL-decoded once.
 */
public class PushServer {
	public final BlockingQueue<Map<String, String>> registrations = new LinkedBlockingQueue<Map<String, String>>();
	private final HttpServer server;

	public PushServer(InetSocketAddress address) throws IOException {
		server = HttpServer.create(address, 0);
		server.createContext("/apns.php", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if ("reg_mapping".equals(params.get("cmd")))
			registrations.add(params);
		byte[] reply = "OK".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs alone: java com.torriza.stub.PushServer PORT; prints each registration. */
	public static void main(String[] args) throws Exception {
		PushServer push = new PushServer(new InetSocketAddress(Integer.parseInt(args[0])));
		System.out.println("push server on port " + push.port());
		while (true)
			System.out.println(push.registrations.take());
	}
}
