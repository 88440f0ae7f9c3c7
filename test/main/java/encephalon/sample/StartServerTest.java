/*
 * Starts one EncephalonServer for the whole class with the sample handlers from StartServer plus a
 * FailingHandler under /test, on one connector named Public at a free port, and drives its routes
 * over HTTP. fetch sends a request with a fixed User-Agent and returns status and body; get also
 * requires a 200. The tests share the server's request history and profiles, so assertions on them
 * look only for rows the test itself adds.
 */
package main.java.encephalon.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The routes, on a server joined as StartServer.main joins it, with one connector on a free port.
 */
public class StartServerTest {

	record Reply(int status, String body) {
	}

	/**
	 * Registered under /test, its method is filed as GET /test/fail with callback test.fail; the
	 * thrown IOException makes route answer 500.
	 */
	public static class FailingHandler extends DefaultHandler {
		@GET
		@HandlerInfo(schema = "/fail")
		public void fail() throws IOException {
			throw new IOException("fails on purpose");
		}
	}

	private static EncephalonServer server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = new EncephalonServer();
		// The DefaultHandler hands each request to route; registerUri alone only fills the route
		// tables, so without it every request would go unanswered by them.
		server.setHandler(new DefaultHandler());
		StartServer.registerEncephalonHandlers(server);
		server.registerUri("/test", "test", new FailingHandler());
		// A connector with no port set binds a free one, read back only after start.
		ServerConnector connector = new ServerConnector(server);
		connector.setName("Public");
		server.addConnector(connector);
		server.start();
		port = connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static Reply fetch(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("User-Agent", "encephalon-test");
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// For a status of 400 or more HttpURLConnection throws from getInputStream, so the body is
		// read from the error stream, which may be null.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new Reply(c.getResponseCode(), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	static String get(String path) throws IOException {
		Reply reply = fetch("GET", path, null);
		assertEquals(path, 200, reply.status());
		return reply.body();
	}

	@Test
	public void healthCheckTakesTheExactSegmentBeforeThePathParameter() throws Exception {
		// /debug/healthCheck takes the exact healthCheck segment even though a (type) parameter
		// route sits under /debug, because route tries the literal segment first.
		String page = get("/debug/healthCheck");
		assertTrue(page.contains("<title>\r\nEncephalon\r\n</title>"));
		assertTrue(page.contains("\t\tEncephalon<br"));
	}

	@Test
	public void typedHealthCheckEscapesThePathParameter() throws Exception {
		// %3C arrives as <, which the page shows escaped as &lt;.
		assertTrue(get("/debug/a%3Cb/healthCheck").contains("a&lt;b<br/>"));
	}

	@Test
	public void debugShowsTheRequestAndAPostBody() throws Exception {
		assertTrue(get("/system/debug?x=1").contains("<td>x=1</td>"));
		Reply post = fetch("POST", "/system/debug", "posted-body");
		assertEquals(200, post.status());
		assertTrue(post.body().contains("<td>posted-body</td>"));
	}

	@Test
	public void echoAnswersEachMethodWithTheRequest() throws Exception {
		for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			// Only non-GET requests send a body, so only they should find it echoed back.
			Reply reply = fetch(method, "/system/system/debug/echo", method.equals("GET") ? null : "echo-" + method);
			assertEquals(200, reply.status());
			assertTrue(reply.body().contains("<td>" + method + "</td>"));
			assertTrue(reply.body().contains("<td>encephalon-test</td>"));
			assertEquals(!method.equals("GET"), reply.body().contains("<td>echo-" + method + "</td>"));
		}
	}

	@Test
	public void localeListsTheServersLocales() throws Exception {
		assertTrue(get("/system/debug/locale").contains("<td>en_US</td>"));
	}

	@Test
	public void jvmShowsGcAndMemoryTablesWithNoNullAttribute() throws Exception {
		String page = get("/system/jvm");
		assertTrue(page.contains("<td>Total: </td>"));
		assertFalse(page.contains("\"null\""));
	}

	@Test
	public void connectorsAndThreadsAreListed() throws Exception {
		assertTrue(get("/system/connectors").contains("Public"));
		assertTrue(get("/system/threadinfo").contains("<td>\r\nmain"));
	}

	@Test
	public void methodsListsEveryRoute() throws Exception {
		String page = get("/system/methods");
		assertTrue(page.contains("<td>GET /debug/(type)/healthCheck</td>\r\n\t\t\t\t<td>healthCheck.typeChk</td>"));
		assertTrue(page.contains("<td>DELETE /system/system/debug/echo</td>"));
		// Each route row has two cells, so 32 cells mean 16 routes.
		assertEquals(16 * 2, page.split("<td>").length - 1);
	}

	@Test
	public void unknownPathsAndMethodsAnswer404AndAFailingHandler500() throws Exception {
		// /nowhere and PUT /system/debug have no route; _Callback is a key in the final map, but
		// route follows only values that are maps, so it ends on null and leaves the request
		// unhandled.
		assertEquals(404, fetch("GET", "/nowhere", null).status());
		assertEquals(404, fetch("PUT", "/system/debug", null).status());
		assertEquals(404, fetch("GET", "/debug/healthCheck/_Callback", null).status());
		assertEquals(500, fetch("GET", "/test/fail", null).status());
		// The 500 is still recorded in the history, with its method and the callback test.fail.
		assertTrue(get("/system/lastRequest").replaceAll("\\s", "").contains("<td>500</td><td>GET</td><td>test.fail</td>"));
	}

	@Test
	public void historicalProfilesFoldEachRoutesRequests() throws Exception {
		get("/system/connectors?first");
		get("/system/connectors?second");
		String page = get("/system/historicalProfiles").replaceAll("\\s", "");
		// The two requests fold into the debug.getConnectors profile, so its count is at least 2;
		// the regex allows up to 9.
		assertTrue(page.matches(".*<td>debug.getConnectors</td><td>[2-9]</td>.*"));
		assertTrue(page.contains("<td>first</td>") || page.contains("<td>second</td>"));
	}

	@Test
	public void lastRequestShowsTheLatestRequests() throws Exception {
		get("/debug/healthCheck?seen=yes");
		String page = get("/system/lastRequest").replaceAll("\\s", "");
		// A history row reads status, method, callback, uri and query; its later cells show the
		// written flag and the User-Agent that fetch sets.
		assertTrue(page.contains("<td>200</td><td>GET</td><td>healthCheck.healthCheck</td><td>/debug/healthCheck</td><td>seen=yes</td>"));
		assertTrue(page.contains("<td>true</td><td>encephalon-test</td>"));
	}
}
