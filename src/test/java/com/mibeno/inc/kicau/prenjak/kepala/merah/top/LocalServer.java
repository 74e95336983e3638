package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 (a free port) for the tests: it answers each path with what the test
 * registered for it, counts the requests, and answers unknown paths with 404.
 */
final class LocalServer {

	private final HttpServer server;
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Only presence counts; the value is unused.
	 */
	private final Map<String, Boolean> hanging = new ConcurrentHashMap<String, Boolean>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Released once by stop, letting every stalled handler finish.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);

	LocalServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// putIfAbsent then get keeps one counter per path when handlers run at once.
				hits.putIfAbsent(path, new AtomicInteger());
				hits.get(path).incrementAndGet();
				byte[] body = bodies.get(path);
				if (body == null) {
					// -1 means no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				OutputStream out = exchange.getResponseBody();
				if (hanging.containsKey(path)) {
					// Sends the headers and half of the body, then waits until the server stops.
					exchange.sendResponseHeaders(200, body.length);
					out.write(body, 0, body.length / 2);
					out.flush();
					try {
						stopped.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				} else {
					exchange.sendResponseHeaders(200, body.length);
					out.write(body);
				}
				exchange.close();
			}
		});
		// A thread per request, so a stalled answer does not hold up others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The address of a path on this server, e.g. url("/a.mp3"). */
	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	LocalServer serve(String path, String contentType, byte[] body) {
		types.put(path, contentType);
		bodies.put(path, body);
		return this;
	}

	LocalServer serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers the path with the headers and half of the body, then never finishes. */
	LocalServer hang(String path, String contentType, byte[] body) {
		hanging.put(path, Boolean.TRUE);
		return serve(path, contentType, body);
	}

	int hits(String path) {
		AtomicInteger count = hits.get(path);
		return count != null ? count.get() : 0;
	}

	void stop() {
		// Before server.stop, so stalled handlers end instead of keeping exchanges open.
		stopped.countDown();
		// 0: does not wait for open exchanges to finish.
		server.stop(0);
	}
}
