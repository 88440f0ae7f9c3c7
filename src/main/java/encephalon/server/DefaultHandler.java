package main.java.encephalon.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The handler set on the EncephalonServer; it hands every request to the server's routing. The
 * handler modules extend it to be registered with registerUri.
 */
public class DefaultHandler extends AbstractHandler {

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		((EncephalonServer) getServer()).route(target, baseRequest, request, response);
	}
}
