package com.seldevo.findcar;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.file.Paths;

import server.RideServer;

/** Runs the ride server stand-in for the tests of a class that extends this one. */
public abstract class WithServer {

	static RideServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RideServer.start(80, Paths.get("stubs/server/www"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
