/*
 * Starts a sample server. It creates an EncephalonServer with a DefaultHandler and registers the
 * system handler and the health-check handler. It adds plain connectors named Public (8080),
 * Private (8081) and Debug (8082), plus a TLS connector on 8443 built from the standard
 * javax.net.ssl key-store and trust-store system properties. It then starts the server and blocks
 * until the server stops. Any Throwable thrown during setup or while the server runs is printed,
 * and main then returns normally.
 */
package main.java.encephalon.sample;

import java.util.ArrayList;
import java.util.List;

import main.java.encephalon.handlers.EncephalonSystemHandler;
import main.java.encephalon.handlers.HealthCheckHandler;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class StartServer {
    public static void main(String[] args) throws Exception
    {
    	try {
	        EncephalonServer encephalon = new EncephalonServer();
	        encephalon.setHandler(new DefaultHandler());
	        StartServer.registerEncephalonHandlers(encephalon);

	        List<ServerConnector> connectorList = new ArrayList<ServerConnector>();
	        
	        final ServerConnector publicConnector = new ServerConnector(encephalon);
	        publicConnector.setName("Public");
	        publicConnector.setPort(8080);
	        // The accept queue size is the backlog of pending connections that the listening
	        // socket holds before it refuses new ones.
	        publicConnector.setAcceptQueueSize(50);
	        encephalon.addConnector(publicConnector);

	        final ServerConnector privateConnector = new ServerConnector(encephalon);
	        privateConnector.setName("Private");
	        privateConnector.setPort(8081);
	        privateConnector.setAcceptQueueSize(50);
	        encephalon.addConnector(privateConnector);

	        final ServerConnector debugConnector = new ServerConnector(encephalon);
	        debugConnector.setName("Debug");
	        debugConnector.setPort(8082);
	        debugConnector.setAcceptQueueSize(20);
	        encephalon.addConnector(debugConnector);
	        
	        // When one of these properties is unset, getProperty returns null, and that null is
	        // passed into the SSL configuration.
	        final String keyStorePath = System.getProperty("javax.net.ssl.keyStore");
	        final String keyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");
	        final String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
	        final String trustStorePass = System.getProperty("javax.net.ssl.trustStorePassword");
	        
	        System.out.println("Trust Store Path: " + trustStorePath);
	        
			// This constructor takes the key-store path.
			final SslContextFactory sslContext = new SslContextFactory(keyStorePath);
			sslContext.setKeyStorePassword(keyStorePass);
			sslContext.setTrustStorePath(trustStorePath);
			sslContext.setTrustStorePassword(trustStorePass);
	        // Passing the SSL context makes this connector wrap its connections in TLS.
	        final ServerConnector sslConnector = new ServerConnector(encephalon, sslContext);
	        sslConnector.setName("SSL");
	        sslConnector.setPort(8443);
	        sslConnector.setAcceptQueueSize(1000);
	        encephalon.addConnector(sslConnector);
	        
	        encephalon.start();
	        // join blocks the main thread until the server stops.
	        encephalon.join();
    	} catch(Throwable t) {
    		t.printStackTrace();
    	}
    }

    /**
     * Mounts the two handlers under /system and /debug; the NoSuchMethodException this may throw
     * is caught by the Throwable handler in main.
     */
    protected static void registerEncephalonHandlers(EncephalonServer server) throws NoSuchMethodException
    {
    	server.registerUri("/system", "debug", new EncephalonSystemHandler());
    	server.registerUri("/debug", "healthCheck", new HealthCheckHandler());
    }
}
