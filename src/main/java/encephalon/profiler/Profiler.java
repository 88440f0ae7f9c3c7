package main.java.encephalon.profiler;

import java.util.HashMap;

/**
 * Keeps one profile per task name: the first ended task of a name becomes its profile, and every
 * ended task of that name, the first included, is folded into it with Task.update.
 */
public class Profiler {

	private final HashMap<String, Task> profiles = new HashMap<String, Task>();

	public synchronized void addUpdateProfile(Task task) {
		Task profile = profiles.get(task.getName());
		if (profile == null) {
			profile = task;
			profiles.put(task.getName(), profile);
		}
		profile.update(task);
	}

	public HashMap<String, Task> getProfiles() {
		return profiles;
	}
}
