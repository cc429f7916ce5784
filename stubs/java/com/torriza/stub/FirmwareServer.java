package com.torriza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the gateway firmware server (the real one can't be had): a plain HTTP server answering a GET
 * of any path with the file of its last name (gateway_version.json, gateway.zip) from its folder, or 404,
 * and recording each path asked for.
 */
public class FirmwareServer {
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/** Test hook: while set, answers wait until it is counted down (10 s at most). */
	public volatile CountDownLatch hold;
	private final HttpServer server;
	private final File folder;

	public FirmwareServer(InetSocketAddress address, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(address, 0);
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		try {
			if (hold != null)
				hold.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (file.isFile())
				Files.copy(file.toPath(), out);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs alone: java com.torriza.stub.FirmwareServer FOLDER PORT; prints each path asked for. */
	public static void main(String[] args) throws Exception {
		FirmwareServer fw = new FirmwareServer(new InetSocketAddress(Integer.parseInt(args[1])), new File(args[0]));
		System.out.println("firmware server on port " + fw.port() + " serving " + args[0]);
		while (true)
			System.out.println(fw.requests.take());
	}
}
