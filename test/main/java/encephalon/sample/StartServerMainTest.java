/*
 * Runs StartServer.main on its own thread with a freshly made self-signed key store, waits until a
 * new server has started, then checks that the connectors page on port 8082 names Public, Private,
 * Debug and SSL and that the health check answers 200 over HTTPS on 8443. The server is stopped in
 * finally so that main can return and be joined.
 */
package main.java.encephalon.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import main.java.encephalon.server.EncephalonServer;

import org.junit.Test;

/**
 * StartServer.main itself, on its fixed ports, with a self-signed store as in the README.
 */
public class StartServerMainTest {

	@Test
	public void mainOpensItsFourConnectorsAndAnswersOverSsl() throws Exception {
		File store = new File("target/test-keystore.jks");
		// keytool -genkeypair fails when the alias is already in the store, so an earlier run's
		// store is deleted first.
		store.delete();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore",
				store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		// One store serves as the server's key store and the client's trust store, so the
		// self-signed certificate is accepted.
		for (String property : new String[] { "javax.net.ssl.keyStore", "javax.net.ssl.trustStore" }) {
			System.setProperty(property, store.getPath());
			System.setProperty(property + "Password", "changeit");
		}
		// Keeping the instance from before main lets the wait tell the server main builds from one
		// made elsewhere.
		EncephalonServer before = EncephalonServer.getInstance();
		Thread main = new Thread(() -> {
			try {
				StartServer.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.start();
		// main prints a failed start and returns, so a dead main thread ends the wait
		while (main.isAlive() && (EncephalonServer.getInstance() == before || !EncephalonServer.getInstance().isStarted())) {
			Thread.sleep(50);
		}
		EncephalonServer server = EncephalonServer.getInstance();
		try {
			String connectors = new String(new URL("http://localhost:8082/system/connectors").openStream()
					.readAllBytes(), StandardCharsets.UTF_8);
			for (String name : new String[] { "Public", "Private", "Debug", "SSL" }) {
				assertTrue(connectors.contains(name));
			}
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:8443/debug/healthCheck").openConnection();
			assertEquals(200, c.getResponseCode());
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Encephalon<br"));
		} finally {
			server.stop();
			main.join();
		}
	}
}
