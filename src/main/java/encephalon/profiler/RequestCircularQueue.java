package main.java.encephalon.profiler;

import java.util.ArrayDeque;

/**
 * Holds the latest request tasks up to a fixed count; adding past it drops the oldest.
 */
public class RequestCircularQueue implements Cloneable {

	private final int size;
	private ArrayDeque<Task> tasks;

	public RequestCircularQueue(int size) {
		this.size = size;
		this.tasks = new ArrayDeque<Task>(size);
	}

	public synchronized void add(Task task) {
		if (tasks.size() == size) {
			tasks.pollFirst();
		}
		tasks.addLast(task);
	}

	/**
	 * Takes the oldest task out of the queue, or null when none is left.
	 */
	public synchronized Task push() {
		return tasks.pollFirst();
	}

	/**
	 * Returns a copy to take tasks out of, leaving this queue whole.
	 */
	public synchronized RequestCircularQueue dump() throws CloneNotSupportedException {
		RequestCircularQueue copy = (RequestCircularQueue) clone();
		copy.tasks = tasks.clone();
		return copy;
	}
}
