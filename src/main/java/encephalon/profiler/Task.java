/*
 * Times one named unit of work, and the same object can also serve as a running aggregate of many
 * timings. Construction starts the clock. end() records the end time in nanoseconds and hands the
 * task to its Profiler through addUpdateProfile, unless cancel() has cleared the profiler.
 * update() folds a finished sample into the minimum, maximum, total and count. Parent links build
 * the ancestor name path.
 */
package main.java.encephalon.profiler;

import main.java.encephalon.dto.RequestContainerDto;

import org.eclipse.jetty.server.Request;

public class Task {

	/**
	 * HTML line break plus a non-breaking space; it joins the names of ancestors in a hierarchy
	 * path.
	 */
	private static String TASK_DELIMITER = "<br/>+&nbsp;";
	private static int global_taskId = 0;
	
	private int taskId;
	private Profiler profiler;
	private Task parent;
	private String name;
	private String context;
	private Long startTime;
	private Long captureStartTime;
	private Long captureEndTime;
	private RequestContainerDto request;
	
	private String minContext;
	private String maxContext;
	
	private Throwable throwable;
	
	private long count = 0;
	private float minLatency, maxLatency, totalLatency;

	public Task(Profiler profiler, Task parent, String name, Request request) {
		this(profiler, "", parent, name, request);
	}
	
	public Task(Profiler profiler, String context, Task parent, String name, Request request) {
		// Task.class is the lock, so tasks built concurrently on different threads never read the
		// same counter value.
		synchronized (Task.class) { this.taskId = global_taskId++; }
		this.parent = parent;
		this.name = name;
		this.profiler = profiler;
		this.context = context;
		// A null request stays null; update then uses this task's context in place of the request
		// query.
		this.request = request == null ? null : new RequestContainerDto(request);
		// -1 is a sentinel meaning that no sample has been folded in yet.
		minLatency = -1.0f;
		maxLatency = 0;
		minContext = null;
		maxContext = null;
		totalLatency = 0;
		start();
	}

	/**
	 * Creates the task and ends it straight away, so the Profiler receives a sample with near-zero
	 * latency.
	 */
	public static void entry(Profiler profiler, Task parent, String name, Request request) {
		new Task(profiler, parent, name, request).end();
	}
	
	public void start() {
		this.startTime = System.currentTimeMillis();
		this.captureStartTime = System.nanoTime();
	}

	public void end() {
		// After cancel() this returns early, so nothing reaches the Profiler.
		if (this.profiler == null) {
			return;
		}
		this.captureEndTime = System.nanoTime();
		this.profiler.addUpdateProfile(this);
	}

	public void cancel() {
		this.profiler = null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void update(Task sample) {
		float latency = sample.getLatency();

		// The sentinel check makes the first sample always set the minimum: with samples of 5 and
		// then 3, the minimum goes from -1 to 5 and then to 3.
		if (latency < this.minLatency || this.minLatency == -1.0f) {
			this.minContext = (sample.getRequest() == null ? this.context : sample.getRequest().query);
			this.minLatency = latency;
		}

		// maxLatency starts at 0, so samples of 0 ms never set maxContext.
		if (latency > this.maxLatency) {
			this.maxContext = (sample.getRequest() == null ? this.context : sample.getRequest().query);
			this.maxLatency = latency;
		}

		this.totalLatency += latency;
		this.count++;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void insertException(Throwable t) {
		this.throwable = t;
	}

	public int getTaskId() {
		return this.taskId;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the ancestors' names only, without this task's name. Root A, child B, grandchild C:
	 * C gives "A<br/>+&nbsp;B"; a root gives "".
	 */
	public String getHierarchyNameTree() {
		if (this.parent == null) {
			return "";
		}
		return this.parent.getParentHierarchyNameTree();
	}

	/**
	 * The root returns its own name, and each lower level appends the delimiter and its own name
	 * to its parent's path.
	 */
	public String getParentHierarchyNameTree() {
		if (this.parent == null) {
			return this.name;
		}
		return new StringBuilder()
				.append(this.parent.getParentHierarchyNameTree())
				.append(TASK_DELIMITER)
				.append(this.name)
				.toString();
	}

	public float getLatency() {
		//nanoTime is in nanoseconds, divide by 1000000 to get milliseconds
		return (this.captureEndTime - this.captureStartTime) / 1000000L;
	}

	public float getLatencyMinimum() {
		return this.minLatency;
	}

	public String getMinContext() {
		return this.minContext == null ? "" : this.minContext;
	}

	public float getLatencyMaximum() {
		return this.maxLatency;
	}

	public String getMaxContext() {
		return this.maxContext == null ? "" : this.maxContext;
	}

	public float getLatencyTotal() {
		return this.totalLatency;
	}

	public long getCount() {
		return this.count;
	}

	public RequestContainerDto getRequest() {
		return this.request;
	}
	
	public Long getStartTime() {
		return this.startTime;
	}
	
	public Throwable getThrowable() {
		return this.throwable;
	}
	
}
