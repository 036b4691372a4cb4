/*
 * Tests the log sender started by NativeInterFace.startLogSender against a local HTTP server that
 * keeps the URL-decoded "log" field of each form post and answers every post with one fixed
 * status. One test expects the lines of the logcat file to arrive two per post, with sending
 * stopping after two posts. The other expects failed posts to be sent again, so the first and
 * third posts match, and sending to stop after three.
 */
package com.ralnetra.staract;

import static org.junit.Assert.assertEquals;

import com.prinefen.NativeInterFace;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogSenderThreadTest {
	private final List<String> posted = new ArrayList<String>();
	private HttpServer server;

	// A log server that answers each post with status; returns its URL.
	private String serve(final int status) throws IOException {
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : body.split("&")) {
				if (field.startsWith("log=")) {
					posted.add(URLDecoder.decode(field.substring(4), "UTF-8"));
				}
			}
			// A length of -1 sends no response body, so the sender gets only the status.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/log";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls up to 100 times at 100 ms until count posts arrive, then waits one more second so that
	 * any extra post would still fail the size checks.
	 */
	private void awaitPosts(int count) throws InterruptedException {
		for (int i = 0; i < 100 && posted.size() < count; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
	}

	@Test
	public void sendsTheLogInBatchesAndStopsAfterMaxCount() throws Exception {
		GameRun.launch();
		NativeInterFace.startLogSender(serve(200), 2, 0, 2, 5);
		awaitPosts(2);
		List<String> log = Files.readAllLines(Paths.get(System.getenv("LOGCAT_FILE")));
		assertEquals(2, posted.size());
		assertEquals(log.get(0) + "\n" + log.get(1) + "\n", posted.get(0));
		assertEquals(log.get(2) + "\n" + log.get(3) + "\n", posted.get(1));
	}

	@Test
	public void stopsAfterMaxErrFailedPosts() throws Exception {
		GameRun.launch();
		NativeInterFace.startLogSender(serve(500), 2, 0, 10, 3);
		awaitPosts(3);
		assertEquals(3, posted.size());
		assertEquals(posted.get(0), posted.get(2));
	}
}
