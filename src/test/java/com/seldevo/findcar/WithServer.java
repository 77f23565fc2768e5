/*
 * Starts the ride server on port 80 once per test class and stops it afterwards. A test may
 * replace it with a JDK HttpServer on the same port that gives one fixed answer. The @After step
 * then brings the ride server back and reruns the class's static @BeforeClass setup, so the
 * class's data is there again for the next test.
 */
package com.seldevo.findcar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.RideServer;

/** Runs the ride server stand-in for the tests of a class that extends this one. */
public abstract class WithServer {

	/**
	 * Shared by all tests of a class; restoreServer replaces it with a new instance.
	 */
	static RideServer server;
	/**
	 * Non-null only while a fixed answer is in place, which is how restoreServer knows whether it
	 * has anything to do.
	 */
	private static HttpServer replacement;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RideServer.start(80, Paths.get("stubs/server/www"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Until the test ends, a server that answers every call with this status and body stands in the ride server's
	 * place; the queries of the calls it gets.
	 */
	static List<String> serverAnswers(int status, byte[] body) throws Exception {
		// A CopyOnWriteArrayList because the handler adds on the server's thread while the test
		// reads on its own.
		List<String> queries = new CopyOnWriteArrayList<>();
		// The ride server must stop first, since the replacement binds port 80 as well.
		server.stop();
		// A backlog of 0 leaves the queue length to the system default.
		replacement = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		replacement.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			// A length of -1 tells HttpServer that no body follows, as for the empty 500 in
			// SplashTest; otherwise the exact length is sent before the bytes.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		replacement.start();
		return queries;
	}

	static List<String> serverAnswers(int status, String body) throws Exception {
		return serverAnswers(status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Puts the ride server back, with the data that the class's tests start from. */
	@After
	public void restoreServer() throws Exception {
		if (replacement != null) {
			replacement.stop(0);
			replacement = null;
			startServer();
			// getMethods includes inherited public methods, so a subclass's setup such as
			// NearCarTest.addDrivers runs again with a null target, being static. startServer is
			// skipped because it was just called.
			for (Method method : getClass().getMethods()) {
				if (method.isAnnotationPresent(BeforeClass.class) && !method.getName().equals("startServer")) {
					method.invoke(null);
				}
			}
		}
	}
}
