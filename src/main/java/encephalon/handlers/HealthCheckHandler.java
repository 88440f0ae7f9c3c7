/*
 * Serves two GET health-check pages as HTML: "/healthCheck" prints one title line, and
 * "/(type)/healthCheck" first echoes the type value from the request, then prints that same line.
 * Each handler sets the content type and a 200 status and marks the Jetty request handled. It then
 * builds the text in an HtmlWriter and prints the result to the response writer. escapeHtml
 * rewrites the echoed value so it is shown as text and not read as markup.
 */
package main.java.encephalon.handlers;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.annotations.methods.QueryParam;
import main.java.encephalon.locale.LocaleBase;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;
import main.java.encephalon.writers.HtmlWriter;

import org.eclipse.jetty.server.Request;

public class HealthCheckHandler extends DefaultHandler {

	private final EncephalonServer es = EncephalonServer.getInstance();

	@GET
	@HandlerInfo(schema = "/(type)/healthCheck")
	public static void typeChk(String target, LocaleBase locale, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, @QueryParam("type") String type)
			throws IOException, ServletException {

		// Display Page As HTML
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// Marks the request as handled so that Jetty does not pass it on to further handlers.
		baseRequest.setHandled(true);

		HtmlWriter writer = new HtmlWriter(2, locale);
		// The type value comes straight from the request, so it is escaped before it is written
		// into HTML.
		writer.writeln(escapeHtml(type), 0);
		writer.writeln("Encephalon", 0);

		response.getWriter().print(writer.getString());
	}

	@GET
	@HandlerInfo(schema = "/healthCheck")
	public static void healthCheck(String target, LocaleBase locale, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, HashMap<String, String> paramMap) throws IOException, ServletException {

		// Display Page As HTML
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);

		HtmlWriter writer = new HtmlWriter(2, locale);
		writer.writeln("Encephalon", 0);

		response.getWriter().print(writer.getString());
	}

	/**
	 * Escapes the five HTML-significant characters; for example a<b becomes a&lt;b. A null input
	 * gives null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The initial capacity is only a hint, because each escaped character grows into several
		// characters.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
