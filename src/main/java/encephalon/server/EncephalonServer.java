package main.java.encephalon.server;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import main.java.encephalon.annotations.HandlerInfo;
import main.java.encephalon.annotations.methods.DELETE;
import main.java.encephalon.annotations.methods.GET;
import main.java.encephalon.annotations.methods.POST;
import main.java.encephalon.annotations.methods.PUT;
import main.java.encephalon.annotations.methods.QueryParam;
import main.java.encephalon.locale.EN_US;
import main.java.encephalon.locale.LocaleBase;
import main.java.encephalon.profiler.Profiler;
import main.java.encephalon.profiler.RequestCircularQueue;
import main.java.encephalon.profiler.Task;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

/**
 * The Jetty server that routes each request to the handler method registered for its HTTP method
 * and path, and times it. The uri collection maps an HTTP method name to one nested map per path
 * segment; a (name) segment is filed under "??" with "_PathParam" naming it, and the map at a
 * route's end holds "_Callback", the name of the function.
 */
public class EncephalonServer extends Server {

	public static HashMap<String, LocaleBase> localeList = new HashMap<String, LocaleBase>();
	private static final String LOCALE = "en_US";
	private static final List<Class<? extends Annotation>> HTTP_METHODS = Arrays.asList(GET.class, POST.class,
			PUT.class, DELETE.class);
	private static EncephalonServer instance;

	static {
		localeList.put(LOCALE, new EN_US());
	}

	public RequestCircularQueue lastRequestList = new RequestCircularQueue(100);

	private final Profiler profiler = new Profiler();
	private final HashMap<String, HashMap> uriCollection = new HashMap<String, HashMap>();
	private final HashMap<String, Method> callbackMethods = new HashMap<String, Method>();
	private final HashMap<String, DefaultHandler> callbackHandlers = new HashMap<String, DefaultHandler>();

	public EncephalonServer() {
		instance = this;
	}

	public static EncephalonServer getInstance() {
		return instance;
	}

	/**
	 * Files every method of the handler that carries an HTTP method annotation under the path uri
	 * plus its @HandlerInfo schema, as the function name.method.
	 */
	public void registerUri(String uri, String name, DefaultHandler handler) throws NoSuchMethodException {
		for (Method method : handler.getClass().getMethods()) {
			for (Class<? extends Annotation> httpMethod : HTTP_METHODS) {
				if (!method.isAnnotationPresent(httpMethod)) {
					continue;
				}
				HashMap node = uriCollection.get(httpMethod.getSimpleName());
				if (node == null) {
					node = new HashMap();
					uriCollection.put(httpMethod.getSimpleName(), node);
				}
				for (String segment : (uri + method.getAnnotation(HandlerInfo.class).schema()).split("/")) {
					if (segment.isEmpty()) {
						continue;
					}
					if (segment.startsWith("(") && segment.endsWith(")")) {
						node.put("_PathParam", segment.substring(1, segment.length() - 1));
						segment = "??";
					}
					if (!node.containsKey(segment)) {
						node.put(segment, new HashMap());
					}
					node = (HashMap) node.get(segment);
				}
				String callback = name + "." + method.getName();
				node.put("_Callback", callback);
				callbackMethods.put(callback, method);
				callbackHandlers.put(callback, handler);
			}
		}
	}

	/**
	 * Calls the method filed for the request's HTTP method and path, matching each segment exactly
	 * before a path parameter, with its parameters filled by type, and marks the request handled.
	 * A request with no route is left unhandled, so Jetty answers 404.
	 */
	public void route(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		if (request.getQueryString() != null) {
			MultiMap<String> query = new MultiMap<String>();
			UrlEncoded.decodeUtf8To(request.getQueryString(), query);
			for (String key : query.keySet()) {
				paramMap.put(key, query.getValue(key, 0));
			}
		}

		HashMap node = uriCollection.get(request.getMethod());
		for (String segment : target.split("/")) {
			if (node == null || segment.isEmpty()) {
				continue;
			}
			Object next = node.get(segment);
			if (!(next instanceof HashMap) && node.containsKey("??")) {
				paramMap.put((String) node.get("_PathParam"), segment);
				next = node.get("??");
			}
			node = next instanceof HashMap ? (HashMap) next : null;
		}
		String callback = node == null ? null : (String) node.get("_Callback");
		if (callback == null) {
			return;
		}

		Task task = new Task(profiler, null, callback, baseRequest);
		HashMap<Class<?>, Object> byType = new HashMap<Class<?>, Object>();
		byType.put(String.class, target);
		byType.put(LocaleBase.class, localeList.get(LOCALE));
		byType.put(Task.class, task);
		byType.put(Request.class, baseRequest);
		byType.put(HttpServletRequest.class, request);
		byType.put(HttpServletResponse.class, response);
		byType.put(HashMap.class, paramMap);

		Method method = callbackMethods.get(callback);
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = byType.get(types[i]);
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof QueryParam) {
					args[i] = paramMap.get(((QueryParam) annotation).value());
				}
			}
		}

		try {
			method.invoke(callbackHandlers.get(callback), args);
		} catch (InvocationTargetException e) {
			task.insertException(e.getCause());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		}
		baseRequest.setHandled(true);
		task.getRequest().copyResponse(baseRequest.getResponse());
		task.end();
		lastRequestList.add(task);
	}

	public HashMap<String, HashMap> getUriCollection() {
		return uriCollection;
	}

	public Profiler getProfiler() {
		return profiler;
	}

	public HashMap<String, Task> getProfiles() {
		return profiler.getProfiles();
	}
}
