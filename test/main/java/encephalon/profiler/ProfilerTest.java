/*
 * Checks the profiler and its queue: ended tasks of one name fold into one profile, a cancelled
 * task is not reported, the request queue keeps only its newest tasks, and a task's hierarchy name
 * tree lists its ancestors.
 */
package main.java.encephalon.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfilerTest {

	@Test
	public void aProfileCountsItsTasksWithTheirMinimumAndMaximum() throws Exception {
		Profiler profiler = new Profiler();
		// Sleeps of 20, 0 and 40 ms give three tasks; the 0 ms run puts the minimum under 20, the
		// maximum is at least 40 and the total at least 60.
		for (int sleep : new int[] { 20, 0, 40 }) {
			Task task = new Task(profiler, null, "work", null);
			Thread.sleep(sleep);
			task.end();
		}
		Task profile = profiler.getProfiles().get("work");
		assertEquals(3, profile.getCount());
		assertTrue(profile.getLatencyMinimum() < 20);
		assertTrue(profile.getLatencyMaximum() >= 40);
		assertTrue(profile.getLatencyTotal() >= 60);
	}

	@Test
	public void aCancelledTaskIsNotReported() {
		Profiler profiler = new Profiler();
		Task task = new Task(profiler, null, "cancelled", null);
		task.cancel();
		task.end();
		assertTrue(profiler.getProfiles().isEmpty());
	}

	@Test
	public void theQueueDropsItsOldestAndADumpLeavesItWhole() throws Exception {
		RequestCircularQueue queue = new RequestCircularQueue(2);
		// These tasks are only queued, never ended. With room for two, adding a, b and c drops a.
		Task[] tasks = { new Task(null, null, "a", null), new Task(null, null, "b", null), new Task(null, null, "c", null) };
		for (Task task : tasks) {
			queue.add(task);
		}
		// Dumping twice and emptying each copy shows a copy owns its own deque: the second dump
		// still finds b and c.
		for (int dump = 0; dump < 2; dump++) {
			RequestCircularQueue copy = queue.dump();
			assertSame(tasks[1], copy.push());
			assertSame(tasks[2], copy.push());
			assertNull(copy.push());
		}
	}

	@Test
	public void theHierarchyNameTreeNamesTheAncestors() {
		// C's parent is B and B's parent is A; the tree shows A then B but not C itself, and a
		// task with no parent gives an empty string.
		Task root = new Task(null, null, "A", null);
		Task child = new Task(null, new Task(null, root, "B", null), "C", null);
		assertEquals("A<br/>+&nbsp;B", child.getHierarchyNameTree());
		assertEquals("", root.getHierarchyNameTree());
	}
}
