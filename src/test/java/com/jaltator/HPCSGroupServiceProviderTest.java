/*
 * Tests HPCSGroupServiceProvider against a local HTTP server that answers /groups with whatever
 * text and status the static fields hold. The server starts once per class, and its URL is written
 * as hpcsURL into hpcs.properties before any test builds a provider. One test goes through
 * Hadoop's Groups and concurrent direct calls; the other checks refresh during a server error.
 */
package com.jaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Groups;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HPCSGroupServiceProviderTest {

	private static HttpServer server;
	/**
	 * Volatile because the tests write these while the server's handler thread reads them.
	 */
	private static volatile int status = 200;
	private static volatile String table = "";

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, which is read back when the properties file is
		// written.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/groups", exchange -> {
			byte[] body = table.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Relative path, resolved against the test's working directory; mkdirs creates any missing
		// parents.
		File conf = new File("../HPCSAgent/webapps/agenthpcs/conf");
		conf.mkdirs();
		try (FileWriter out = new FileWriter(new File(conf, "hpcs.properties"))) {
			out.write("hpcsURL=http://localhost:" + server.getAddress().getPort() + "/groups\n");
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void hadoopLooksUpGroupsThroughTheProvider() throws Exception {
		status = 200;
		// The empty entry between admins and staff is expected to be dropped; bob has no colon,
		// carol has an empty list, and dave is absent.
		table = "alice:admins,,staff\nbob\ncarol:\n";
		Configuration conf = new Configuration(false);
		conf.set("hadoop.security.group.mapping", HPCSGroupServiceProvider.class.getName());
		Groups groups = new Groups(conf);

		assertEquals(Arrays.asList("admins", "staff"), groups.getGroups("alice"));
		// Hadoop answers a user whose provider gives no groups with an IOException.
		for (String user : new String[] { "bob", "carol", "dave" }) {
			assertThrows(user, IOException.class, () -> groups.getGroups(user));
		}

		// Lookups from several handler threads at once each get the user's groups.
		StringBuilder many = new StringBuilder();
		for (int i = 0; i < 2000; i++) many.append("user" + i + ":staff\n");
		table = many + "alice:admins,staff\n";
		HPCSGroupServiceProvider provider = new HPCSGroupServiceProvider();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		Callable<List<String>> lookup = () -> provider.getGroups("alice");
		// Forty identical lookups on eight threads, so the calls overlap.
		for (Future<List<String>> answer : pool.invokeAll(Collections.nCopies(40, lookup))) {
			assertEquals(Arrays.asList("admins", "staff"), answer.get());
		}
		pool.shutdown();
	}

	@Test
	public void failedRefreshKeepsThePreviousGroups() throws Exception {
		status = 200;
		table = "alice:admins\n";
		HPCSGroupServiceProvider provider = new HPCSGroupServiceProvider();
		assertEquals(Arrays.asList("admins"), provider.getGroups("alice"));

		status = 500;
		assertThrows(Exception.class, provider::queryHPCSServerForGroups);
		// The refresh runs while the server returns 500, and the next assertion expects the cached
		// admins entry to survive it.
		provider.cacheGroupsRefresh();
		assertEquals(Arrays.asList("admins"), provider.getGroups("alice"));

		status = 200;
		table = "alice:staff\n";
		// With the status back at 200, a refresh is expected to replace admins with staff.
		provider.cacheGroupsRefresh();
		assertEquals(Arrays.asList("staff"), provider.getGroups("alice"));
	}
}
