package main.java.encephalon.dto;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Copies what the request history shows of a request, as Jetty reuses its Request and Response
 * objects once the request is done.
 */
public class RequestContainerDto {
    public final String remoteHost;
    public final String method;
    public final String uri;
    public final String query;
    public final int contentLength;
    public final String userAgent;

    private int statusCode;
    private long responseLength;
    private boolean isWritten;

    public RequestContainerDto(Request request) {
        this.remoteHost = request.getRemoteHost();
        this.method = request.getMethod();
        this.uri = request.getRequestURI();
        this.query = request.getQueryString();
        this.contentLength = request.getContentLength();
        this.userAgent = request.getHeader("User-Agent");
    }

    /**
     * Copies the response's figures; called once the handler has answered.
     */
    public void copyResponse(Response response) {
        this.statusCode = response.getStatus();
        this.responseLength = response.getContentCount();
        this.isWritten = response.isWritingOrStreaming();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getResponseLength() {
        return responseLength;
    }

    public boolean getIsWritten() {
        return isWritten;
    }
}
