/*
 * Serves diagnostic HTML pages, each built as a table with an HtmlWriter and printed to the
 * response in one piece. Routes are bound through the method annotations, and every echo route and
 * the /debug POST delegate to debug, which reflects the incoming request's properties, headers and
 * body. Other pages report JVM garbage collection and memory, server connectors, thread stacks,
 * per-name profiling statistics and recent requests, reading shared state from the
 * EncephalonServer singleton. The server's nested route map is rendered by walking it recursively.
 */
package main.java.encephalon.handlers;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.DELETE;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.annotations.methods.POST;
import main.java.encephalon.annotations.methods.PUT;
import main.java.encephalon.locale.LocaleBase;
import main.java.encephalon.profiler.RequestCircularQueue;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.DefaultHandler;
import main.java.encephalon.server.EncephalonServer;
import main.java.encephalon.writers.HtmlWriter;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;

/**
 * System module responsible for serving data points about the function of all
 * internal mechanisms of Encephalon.
 */
public class EncephalonSystemHandler extends DefaultHandler {

    /**
     * Server singleton, fetched once in the constructor and used for connectors, profiles, the
     * route map and the recent-request queue.
     */
    private EncephalonServer es;
    /**
     * Shared by all instances: one decimal place for latencies, two for the memory percentage.
     */
    private static DecimalFormat DECIMAL_1 = new DecimalFormat("#0.0");
    private static DecimalFormat DECIMAL_2 = new DecimalFormat("#0.00");

    /**
     * Sets half-even rounding on the shared formats, so under DECIMAL_1 the value 0.25 shows as
     * 0.2 and 0.75 as 0.8.
     */
    public EncephalonSystemHandler() {
        DECIMAL_1.setRoundingMode(RoundingMode.HALF_EVEN);
        DECIMAL_2.setRoundingMode(RoundingMode.HALF_EVEN);
        es = EncephalonServer.getInstance();
    }

    /**
     * POST on /debug reuses the GET page, so the submitted body appears in its table.
     */
    @POST
    @HandlerInfo(schema = "/debug")
    public void debugPost(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        debug(target, locale, parent, baseRequest, request, response);
    }

    @GET
    @HandlerInfo(schema = "/debug/locale")
    public void getSetLocale(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Lists each key of the server's locale map in a one-column table.
        HtmlWriter writer = new HtmlWriter(2, locale);
        Iterator<String> localeIter = EncephalonServer.localeList.keySet().iterator();
        writer.table_Start(null, null, "sortable");

        while (localeIter.hasNext()) {
            String s = localeIter.next();
            writer.tr_Start();
            writer.td(s);
            writer.tr_End();
        }
        writer.table_End();

        response.getWriter().print(writer.getString());
    }

    @GET
    @HandlerInfo(schema = "/debug")
    public void debug(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Status and content type are set before any output is written, since the servlet response
        // ignores them once the body is committed.
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Marks the request as handled so Jetty stops passing it on to further handlers.
        baseRequest.setHandled(true);
        HtmlWriter writer = new HtmlWriter(2, locale);

        // Keyed map, so row order follows HashMap iteration, and a repeated key keeps only its
        // last value.
        Map<String, String> debugListItems = new HashMap<String, String>();
        debugListItems.put("LocalName", baseRequest.getLocalName());
        debugListItems.put("RemoteHost", baseRequest.getRemoteHost());
        debugListItems.put("ServerName", baseRequest.getServerName());
        debugListItems.put("RequestURL", baseRequest.getRequestURL().toString());
        debugListItems.put("LocalPort", String.valueOf(baseRequest.getLocalPort()));
        debugListItems.put("QueryString", baseRequest.getQueryString());
        debugListItems.put("Method", baseRequest.getMethod());
        debugListItems.put("PathTranslated", baseRequest.getPathTranslated());
        debugListItems.put("Content Length", String.valueOf(baseRequest.getContentLength()));
        debugListItems.put("Context Path", baseRequest.getContextPath());
        debugListItems.put("Protocol", baseRequest.getProtocol());
        debugListItems.put("PathInfo", baseRequest.getPathInfo());
        debugListItems.put("PathTranslated", baseRequest.getPathTranslated());
        debugListItems.put("Scheme", baseRequest.getScheme());
        // The body is read only when its length is known; -1 means unknown, as with chunked
        // requests, and such bodies are not shown.
        if (baseRequest.getContentLength() > -1) {
            // Reads one character at a time until end of stream; the declared length only presizes
            // the StringBuilder.
            BufferedReader br = baseRequest.getReader();
            StringBuilder sb = new StringBuilder(baseRequest.getContentLength());
            int i;
            while ((i = br.read()) != -1) {
                sb.append((char) i);
            }
            debugListItems.put("Body", sb.toString());
        }

        Enumeration<String> e = baseRequest.getHeaderNames();

        while (e.hasMoreElements()) {
            String s = e.nextElement();
            // The key carries an already escaped arrow because keys are written unescaped below,
            // while the header name itself is escaped here.
            debugListItems.put("Header -&gt;" + escapeHtml(s), baseRequest.getHeader(s));
        }

        Iterator<Map.Entry<String, String>> it = debugListItems.entrySet().iterator();
        writer.table_Start(null, null, "sortable");
        writer.th("Key");
        writer.th("Value");
        while (it.hasNext()) {
            Map.Entry<String, String> kvPair = it.next();
            writer.tr_Start();
            writer.td(kvPair.getKey());
            // Values are escaped because many come from the request; null values stay null.
            writer.td(escapeHtml(kvPair.getValue()));
            writer.tr_End();
        }
        writer.table_End();

        response.getWriter().print(writer.getString());

    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; other
     * characters are copied unchanged, and null returns null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Synchronized on this handler, so requests to this and the other synchronized pages run one
     * at a time.
     */
    @GET
    @HandlerInfo(schema = "/jvm")
    public synchronized void getJvmMetrics(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);

        HtmlWriter writer = new HtmlWriter(2, locale);

        /**
         * GC Loading HTML Table
         */

        writer.table_Start();
        writer.tr_Start();
        writer.td("Name");
        writer.td("Count");
        writer.tr_End();

        // One row per garbage collector the JVM reports, with its cumulative collection count.
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            writer.tr_Start();
            writer.td(bean.getName());
            writer.td(Long.toString(bean.getCollectionCount()));
            writer.tr_End();
        }
        writer.table_End();

        /**
         * Memory Loading HTML Table
         */

        writer.table_Start();
        Runtime runtime = Runtime.getRuntime();

        writer.tr_Start();
        // Free memory as a percentage of the currently allocated heap, not the maximum: 50 MB free
        // of 200 MB total shows 25.00.
        double freeperc = (double) runtime.freeMemory() / runtime.totalMemory() * 100;
        writer.td("Free: (" + DECIMAL_2.format(freeperc) + ")");
        writer.td(String.valueOf(runtime.freeMemory()));
        writer.tr_End();
        writer.tr_Start();
        writer.td("Total: ");
        writer.td(String.valueOf(runtime.totalMemory()));
        writer.tr_End();
        writer.table_End();

        response.getWriter().print(writer.getString());
    }

    @GET
    @HandlerInfo(schema = "/connectors")
    public void getConnectors(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // One row per connector of the running Jetty server, showing its name.
        Connector[] connections = es.getServer().getConnectors();

        HtmlWriter writer = new HtmlWriter(2, locale);
        writer.table_Start();

        for (Connector c : connections) {
            writer.tr_Start();
            writer.td_Start();
            writer.text(c.getName());
            writer.td_End();
            writer.tr_End();
        }

        writer.table_End();

        response.getWriter().print(writer.getString());
    }

    @GET
    @HandlerInfo(schema = "/threadinfo")
    public void getThreadInfo(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);

        HtmlWriter writer = new HtmlWriter(2, locale);
        writer.table_Start(null, null, "sortable");
        writer.tr_Start();
        writer.th("Name");
        writer.th("State");
        writer.th("Stacktrace");
        writer.tr_End();

        // The keys of the all-stack-traces map give a snapshot of live threads; each thread's
        // stack is then fetched again separately, so it can differ from that snapshot.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            writer.tr_Start();
            writer.td_Start();

            writer.text(t.getName());
            writer.td_End();
            writer.td_Start();
            writer.text(t.getState().toString());
            writer.td_End();
            writer.td_Start();
            // Each frame is written as class.method(file:line) followed by a break tag, one frame
            // per line in the cell.
            for (StackTraceElement ste : t.getStackTrace()) {
                writer.text(ste.getClassName() + "."//
                        + ste.getMethodName() + "("//
                        + ste.getFileName() + ":"//
                        + ste.getLineNumber() + ")" + "</br>");
            }
            writer.td_End();
            writer.tr_End();
        }

        writer.table_End();
        response.getWriter().print(writer.getString());
    }

    @GET
    @HandlerInfo(schema = "/historicalProfiles")
    public synchronized void historicalProfiles(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
        HtmlWriter writer = new HtmlWriter(2, locale);

        // Profiles are keyed by name, and each Task supplies the aggregate latency statistics for
        // that name.
        HashMap<String, Task> profiles = es.getProfiles();

        Iterator<Map.Entry<String, Task>> iter = profiles.entrySet().iterator();
        writer.table_Start(null, "HistoricalProfiles", "sortable");
        writer.tr_Start();
        writer.th("Name");
        writer.th("Count");
        writer.th("Latency");
        writer.th("Min");
        writer.th("Avg");
        writer.th("Max");
        writer.th("Total");
        writer.th("MinContext");
        writer.th("MaxContext");
        writer.th("Tree");
        while (iter.hasNext()) {
            Map.Entry<String, Task> kvPair = iter.next();
            writer.tr_Start();

            writer.td(kvPair.getKey());
            writer.td(String.valueOf(kvPair.getValue().getCount()));
            writer.td(DECIMAL_1.format(kvPair.getValue().getLatency()));
            writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyMinimum()));
            // The average is derived as total latency divided by count, e.g. a total of 30.0 over
            // 4 calls shows 7.5.
            writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyTotal() / kvPair.getValue().getCount()));
            writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyMaximum()));
            writer.td(DECIMAL_1.format(kvPair.getValue().getLatencyTotal()));
            writer.td(kvPair.getValue().getMinContext());
            writer.td(kvPair.getValue().getMaxContext());
            writer.td(kvPair.getValue().getHierarchyNameTree());
            writer.tr_End();
        }
        writer.table_End();

        response.getWriter().print(writer.getString());
    }

    @GET
    @HandlerInfo(schema = "/methods")
    public void methodsList(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        HtmlWriter writer = new HtmlWriter(2, locale);
        // Nested route map: each level maps a key to a deeper map, with special keys holding a
        // callback name or a path parameter name.
        HashMap<String, HashMap> uriCollection = es.getUriCollection();
        writer.table_Start("baseMethodContainer", null, "sortable");

        writer.tr_Start();
        writer.th("Method");
        writer.th("Function");
        writer.tr_End();

        // Starts at depth 0 with an empty name; rows are written during the recursive walk.
        uriCollectionDiver("", uriCollection, writer, 0);

        writer.table_End();
        response.getWriter().print(writer.getString());
    }

    /**
     * Builds each route's display name while descending and writes one row for each _Callback
     * entry it meets. For example, a top-level key K holding {a: {_Callback: f}} gives the name "K
     * ", then "K /a", and the row "K /a" | "f".
     */
    private void uriCollectionDiver(String name, HashMap uriCollection, HtmlWriter writer, int depth) {
        Iterator<Map.Entry> iter = uriCollection.entrySet().iterator();
        while (iter.hasNext()) {
            String newName;
            Map.Entry kvPair = iter.next();
            String key = (String) kvPair.getKey();

            // _PathParam holds a parameter name, not a sub-map, so the walk does not descend into
            // it.
            if (key == "_PathParam") {
                continue;
            } else if (key == "_Callback") {
                writer.tr_Start();
                writer.td(name);
                writer.td((String) kvPair.getValue());
                writer.tr_End();
                continue;
            } else if (key == "??") {
                // The ?? key stands for a path parameter and is shown as the sibling _PathParam
                // value in parentheses, e.g. (id).
                key = "(" + uriCollection.get("_PathParam") + ")";
            }

            // Top-level keys are followed by a space; deeper keys are joined with a slash.
            if (depth > 0) {
                newName = name + "/" + key;
            } else {
                newName = key + " ";
            }

            uriCollectionDiver(newName, (HashMap) kvPair.getValue(), writer, depth + 1);
        }
    }

    @GET
    @HandlerInfo(schema = "/lastRequest")
    public synchronized void lastRequestList(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException, CloneNotSupportedException {

        HtmlWriter writer = new HtmlWriter(2, locale);

        // dump() yields a queue of recent request tasks, which the loop below drains.
        RequestCircularQueue requestList = es.lastRequestList.dump();

        writer.table_Start(null, null, "sortable");
        writer.tr_Start();
        writer.th("Time");
        writer.th("TaskID");
        writer.th("Host");
        writer.th("StatusCode");
        writer.th("Method");
        writer.th("Task Name");
        writer.th("Uri");
        writer.th("Query");
        writer.th("Latency");
        writer.th("Request Length");
        writer.th("Response Length");
        writer.th("Written");
        writer.th("User Agent");
        writer.th("Task Chain");
        writer.tr_End();

        Task t;
        // push() is called until it returns null, and each call yields the next task for one row.
        while ((t = requestList.push()) != null) {
            try {
                Timestamp time = new Timestamp(t.getStartTime());
                writer.tr_Start();
                // Timestamp text with the space between date and time replaced by T.
                writer.td(time.toString().replace(" ", "T"));
                writer.td(String.valueOf(t.getTaskId()));
                // Request strings are escaped, while the task name and task chain are written as
                // they are.
                writer.td(escapeHtml(t.getRequest().remoteHost));
                writer.td(String.valueOf(t.getRequest().getStatusCode()));
                writer.td(escapeHtml(t.getRequest().method));
                writer.td(t.getName());
                writer.td(escapeHtml(t.getRequest().uri));
                writer.td(escapeHtml(t.getRequest().query));
                writer.td(DECIMAL_1.format(t.getLatency()));
                writer.td(String.valueOf(t.getRequest().contentLength));
                writer.td(String.valueOf(t.getRequest().getResponseLength()));
                writer.td(String.valueOf(t.getRequest().getIsWritten()));
                writer.td(escapeHtml(t.getRequest().userAgent));
                writer.td(t.getHierarchyNameTree());
            } catch (NullPointerException e) {
                continue;
            } finally {
                writer.tr_End();
            }

        }

        writer.table_End();
        response.getWriter().print(writer.getString());

    }

    /**
     * Echo routes for GET, POST, PUT and DELETE all render the debug page for the incoming
     * request.
     */
    @GET
    @HandlerInfo(schema = "/system/debug/echo")
    public void systemGetDebugEcho(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        debug(target, locale, parent, baseRequest, request, response);
    }

    @POST
    @HandlerInfo(schema = "/system/debug/echo")
    public void systemPostDebugEcho(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        debug(target, locale, parent, baseRequest, request, response);
    }

    @PUT
    @HandlerInfo(schema = "/system/debug/echo")
    public void systemPutDebugEcho(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        debug(target, locale, parent, baseRequest, request, response);
    }

    @DELETE
    @HandlerInfo(schema = "/system/debug/echo")
    public void systemDeleteDebugEcho(String target, LocaleBase locale, Task parent, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        debug(target, locale, parent, baseRequest, request, response);
    }

}
